/*
 * Static string, path and URL helpers with no shared state; the class cannot be instantiated.
 */
package valmeMex.valmeMex.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class Util {
    private Util() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Joins the two parts with exactly one '/' between them; a trailing '/' of the second part
     * is kept.
     */
    public static String combinePaths(String first, String second) {
        // The loops strip every repeated slash, so "a//" and "/b/" join to "a/b/". A null part
        // throws NullPointerException.
        while (first.endsWith("/")) {
            first = first.substring(0, first.length() - 1);
        }
        while (second.startsWith("/")) {
            second = second.substring(1);
        }
        return first + "/" + second;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // Captures the trace text, including any causes, as a string instead of printing it to
        // stderr.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Keeps the first occurrence of each string, in order.
     */
    public static String[] unique(String[] strings) {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        for (String s : strings) {
            set.add(s);
        }
        // LinkedHashSet keeps insertion order and drops repeats, so {"a","b","a"} becomes
        // {"a","b"}.
        return set.toArray(new String[set.size()]);
    }

    public static boolean isAbsolutePath(String path) {
        // Decided by java.io.File, so the result follows the path rules of the platform running
        // the code.
        return new File(path).isAbsolute();
    }

    /**
     * Throws URISyntaxException for a URL that cannot be parsed.
     */
    public static Map<String, String> getQueryStringParameters(String url) throws URISyntaxException, UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<String, String>();
        // The raw query keeps its percent escapes, so an encoded '&' or '=' inside a value does
        // not split pairs; each part is decoded only after splitting.
        String query = new URI(url).getRawQuery();
        if (query == null) {
            return parameters;
        }

        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            // A pair with no '=' maps to an empty value, and a later duplicate name overwrites the
            // earlier one. Example: "?a=1&b&a=%202" gives a=" 2" and b="".
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return parameters;
    }
}
