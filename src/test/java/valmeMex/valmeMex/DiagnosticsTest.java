/*
 * Tests the app's diagnostic and helper services. It covers the Stetho dumpapp plugins that drive
 * the open page, log file trimming, logging of a fatal exception in a separate JVM, notification
 * posting, and file downloads from a local mock HTTP server. Each test begins with MainActivity
 * launched by AppTestCase, so the page plugins have a live WebView until a test destroys it.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.facebook.stetho.dumpapp.Dumper;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;
import valmeMex.valmeMex.notifications.NotificationUIManager;
import valmeMex.valmeMex.notifications.PushNotification;

public class DiagnosticsTest extends AppTestCase {
    /**
     * Runs a dumpapp command in process with an empty stdin. Both stdout and stderr go to one
     * buffer, so usage text and error messages show up in the returned string.
     */
    private static String dumpapp(DumperPlugin javascriptPlugin, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out, true);
        // The first argument, such as js or page, chooses which of the two plugins handles the
        // command.
        new Dumper(Arrays.asList(javascriptPlugin, PageDumpAppPlugin.getInstance()))
                .dump(new ByteArrayInputStream(new byte[0]), print, print, args);
        return out.toString();
    }

    @Test
    public void dumpappPluginsDriveTheOpenPage() {
        JavascriptInterfaceDumpAppPlugin js = JavascriptInterfaceDumpAppPlugin.getInstance();
        // exec hands its text to the page unchanged as script.
        dumpapp(js, "js", "exec", "alert(1)");
        assertEquals("alert(1)", lastJs());
        assertTrue(dumpapp(js, "js", "open-app", "guid-2").contains("opening app: guid-2"));
        // open-app turns the id into a call to the bridge's navigateToApp with an empty second
        // argument.
        assertTrue(lastJs().contains("JeeneeAndroid.navigateToApp(\"guid-2\", \"\");"));
        assertTrue(dumpapp(js, "page", "reload").contains("requested page reload"));
        // page reload reaches the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A second WebView activity opens. The main activity then pauses and resumes while the
        // external one is destroyed. Afterwards exec must still reach the main page's WebView, not
        // the destroyed one.
        ActivityController<ExternalContentActivity> external = Robolectric.buildActivity(ExternalContentActivity.class,
                new Intent().putExtra("url", "https://www.appsheet.com/help")).setup();
        controller.pause().stop().restart().resume();
        external.pause().stop().destroy();
        dumpapp(js, "js", "exec", "alert(2)");
        assertEquals("alert(2)", lastJs());
    }

    @Test
    public void dumpappPluginsPrintUsageAndTellWhenNoPageIsOpen() {
        JavascriptInterfaceDumpAppPlugin js = JavascriptInterfaceDumpAppPlugin.getInstance();
        // Too few or unknown arguments print usage instead of failing.
        assertTrue(dumpapp(js, "js").contains("Usage: dumpapp js exec <js to execute>"));
        assertTrue(dumpapp(js, "js", "unknown").contains("Usage: dumpapp js open-app"));
        assertTrue(dumpapp(js, "page").contains("Usage: dumpapp page reload"));
        assertTrue(dumpapp(js, "page", "unknown").contains("Usage: dumpapp page reload"));

        // Destroying the only activity leaves the plugins without a page, so each command reports
        // that instead of acting.
        controller.pause().stop().destroy();
        assertTrue(dumpapp(js, "page", "reload").contains("could not do reload because no reload command listener"));
        assertTrue(dumpapp(js, "js", "exec", "alert(1)").contains("no javascript engine active"));
        assertTrue(dumpapp(js, "js", "open-app", "guid-2").contains("no javascript engine active"));
        // The reload count stays at zero, so nothing reached the destroyed WebView.
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void logFileIsTrimmedToItsLastFiveMegabytes() throws Exception {
        File log = new File(activity.getFilesDir(), "android-appsheet.log");
        // 5120 * 1024 bytes is five megabytes. The 1000 zero bytes written in front put the file
        // just over that size.
        byte[] tail = new byte[5120 * 1024];
        Arrays.fill(tail, (byte) 'y');
        FileOutputStream out = new FileOutputStream(log);
        out.write(new byte[1000]);
        out.write(tail);
        out.close();

        // Initializing trims the file to its tail, dropping exactly the 1000 leading bytes.
        Logger.initialize(activity);
        assertEquals(tail.length, log.length());
        Logger.logDebug("after trimming");
        String text = Logger.getLogFromBeginning();
        // After trimming, the file starts with the kept 'y' bytes, and the new entry is appended
        // after them.
        assertTrue(text.startsWith("yyyy"));
        assertTrue(text.endsWith(" after trimming\n"));
    }

    /**
     * Run in a process of its own, since the handler ends the process.
     */
    public static class CrashingProcess {
        /**
         * The ContextWrapper has no base context and overrides only getFilesDir, returning the
         * folder passed as the first argument, which is where the logger writes its file.
         */
        public static void main(final String[] args) throws Exception {
            Logger.initialize(new ContextWrapper(null) {
                @Override
                public File getFilesDir() {
                    return new File(args[0]);
                }
            });
            Thread.setDefaultUncaughtExceptionHandler(new TopLevelExceptionHandler());
            // Thrown on the main thread with nothing to catch it, so the installed handler runs.
            throw new IllegalStateException("crash for the handler");
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedBeforeTheProcessEnds() throws Exception {
        File folder = Files.createTempDirectory("crash").toFile();
        // Starts a fresh JVM on the same classpath running CrashingProcess, with its output merged
        // so the assertion message can show it.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CrashingProcess.class.getName(), folder.getPath())
                .redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        // Expects exit code 255; a JVM ending only because of an uncaught exception in main exits
        // with 1.
        assertEquals(output, 255, process.waitFor());
        String log = FileUtils.readFileToString(new File(folder, "android-appsheet.log"), "UTF-8");
        // Both the handler's message and the exception's text must reach the log file before the
        // process exits.
        assertTrue(log.contains("top level exception caught, logging it and aborting"));
        assertTrue(log.contains("java.lang.IllegalStateException: crash for the handler"));
    }

    @Test
    public void eachNotificationOpensItsUriUnderANewId() {
        NotificationUIManager.sendNotification(activity, "Title", "Body", "https://www.appsheet.com/first");
        // Uses both overloads: one with separate strings and one with a PushNotification.
        NotificationUIManager.sendNotification(activity, new PushNotification("Second", "Body 2", "appsheet://appsheet.com?appId=x"));

        StatusBarNotification[] posted = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        assertEquals(2, posted.length);
        // The ids differ, so the second notification does not replace the first.
        assertFalse(posted[0].getId() == posted[1].getId());
        for (StatusBarNotification statusBarNotification : posted) {
            Notification notification = statusBarNotification.getNotification();
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            String uri = shadowOf(notification.contentIntent).getSavedIntent().getDataString();
            // Each notification's tap intent carries the URI sent with its title, and the
            // auto-cancel flag removes the notification once it is tapped.
            assertEquals(title.equals("Title") ? "https://www.appsheet.com/first" : "appsheet://appsheet.com?appId=x", uri);
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        }
    }

    @Test
    public void downloadReportsFailureAndPercentages() throws Exception {
        FileDownloader.SingleFileDownloadProgressListener noProgress = new FileDownloader.SingleFileDownloadProgressListener() {
            @Override
            public void onProgress(FileDownloader.SingleFileDownloadProgress progress) {
            }
        };
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("downloaded"));
        File file = new File(activity.getCacheDir(), "download.txt");
        // Synchronous download of a 10-byte body; the result reports status, content type and
        // size.
        FileDownloader.SingleFileDownloadResult result = FileDownloader.downloadSync(server.url("/file.txt").toString(), file.getPath(), noProgress);
        assertEquals(Status.Success, result.getStatus());
        assertEquals("text/plain", result.getMimeType());
        assertEquals(10, result.getSize());
        assertEquals("downloaded", FileUtils.readFileToString(file, "UTF-8"));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        // A 404 counts as failure and leaves no file behind.
        result = FileDownloader.downloadSync(server.url("/missing.txt").toString(), new File(activity.getCacheDir(), "missing.txt").getPath(), noProgress);
        assertEquals(Status.Failure, result.getStatus());
        assertFalse(new File(activity.getCacheDir(), "missing.txt").exists());

        String url = server.url("/gone").toString();
        // With the server shut down the connection fails; the result still carries the URL but no
        // file name.
        server.shutdown();
        result = FileDownloader.downloadSync(url, new File(activity.getCacheDir(), "gone").getPath(), noProgress);
        assertEquals(Status.Failure, result.getStatus());
        assertEquals(url, result.getUrl());
        assertNull(result.getFileName());

        // The percentage is the first argument over the second: 512 of 2048 gives 25. A length of
        // -1 gives 75, and 0 of 0 gives 0.
        assertEquals(25, new FileDownloader.SingleFileDownloadProgress(512, 2048).getPercentage());
        assertEquals(75, new FileDownloader.SingleFileDownloadProgress(4096, -1).getPercentage());
        assertEquals(0, new FileDownloader.SingleFileDownloadProgress(0, 0).getPercentage());
    }
}
