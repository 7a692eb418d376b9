/*
 * Stand-in for the homescreen shortcut config server that HomescreenShortcutManager reads; the
 * real one can't be reached from here. It serves the apps listed in apps.csv beside this file
 * (app id, homescreen name, icon file), on 127.0.0.1 only.
 *
 * Run by hand from the project's root: java stubs/shortcutconfig/ShortcutConfigServer.java [port]
 * then point the app at it with -DvalmeMex.shortcutBaseUrl=<the base URL it prints>.
 */
package shortcutconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ShortcutConfigServer {
    private static final String CONFIG_PATH = "/template/homescreenshortcutconfig";
    private static final String ICON_PATH = "/icons/";

    private final File folder;
    private final HttpServer server;

    public ShortcutConfigServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONFIG_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendConfig(exchange);
            }
        });
        server.createContext(ICON_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendIcon(exchange);
            }
        });
        server.start();
    }

    /**
     * The URL that the app id is appended to.
     */
    public String getBaseUrl() {
        return getRootUrl() + CONFIG_PATH + "?appid=";
    }

    public void stop() {
        server.stop(0);
    }

    private String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void sendConfig(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String appId = query != null && query.startsWith("appid=")
                ? URLDecoder.decode(query.substring("appid=".length()), "UTF-8") : "";

        String json = "{\"Success\": false}";
        for (String line : Files.readAllLines(new File(folder, "apps.csv").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (fields.length == 3 && fields[0].trim().equals(appId)) {
                json = "{\"IconUrl\": \"" + getRootUrl() + ICON_PATH + fields[2].trim() + "\", "
                        + "\"HomescreenAppName\": \"" + fields[1].trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\", "
                        + "\"Success\": true}";
            }
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void sendIcon(HttpExchange exchange) throws IOException {
        File icon = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (icon.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
        } else {
            send(exchange, 404, "text/plain", "no such icon".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ShortcutConfigServer server = new ShortcutConfigServer(new File("stubs/shortcutconfig"), port);
        System.out.println("shortcut config server: " + server.getBaseUrl());
    }
}
