/*
 * Tests of the offline file cache. Files listed in a bridge call are downloaded from a local
 * MockWebServer, recorded per template in the CachedFilesForTemplate table and stored as files
 * under the offline cache path. They are served to the web view only while their template is
 * current. cachedRows reads the table and served reads the interception answer, so both stores can
 * be checked after each step.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.OfflineCache;

public class OfflineCacheTest extends AppTestCase {
    /**
     * A new server for each test instance, started in serveFiles and shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();
    private String app;
    private String style;

    @Before
    public void serveFiles() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets plain text that echoes the path. Paths containing slow are
                // delayed by 300 ms, so that downloads overlap.
                return new MockResponse().setHeader("Content-Type", "text/plain").setBody("body of " + request.getPath())
                        .setBodyDelay(request.getPath().contains("slow") ? 300 : 0, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        // Absolute URLs on the server's random port, reused as the file lists given to the cache.
        app = server.url("/app.js").toString();
        style = server.url("/style.css").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private List<String> cachedRows() {
        // The table is read through a new helper rather than through OfflineCache, so the test
        // checks what is actually stored.
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(activity).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Url FROM CachedFilesForTemplate ORDER BY Url", new String[0]);
        List<String> urls = new ArrayList<String>();
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        return urls;
    }

    private String served(String url) throws Exception {
        WebResourceResponse response = client().shouldInterceptRequest(webView, url);
        // null means the client did not intercept the request, that is, the URL is not served from
        // the cache.
        return response == null ? null : IOUtils.toString(response.getData(), "UTF-8");
    }

    @Test
    public void cacheFilesDownloadsServesAndDropsWhatIsNoLongerListed() throws Exception {
        // The list holds two URLs and a blank entry. The blank entry is left out, as total 2 in
        // the progress messages shows.
        bridge("cacheFiles", "[\"" + app + "\", \"" + style + "\", \" \"]", "tmpl", "cached()");
        // Four scripts are expected up to nativeCacheComplete: two progress updates, then the
        // callback, then the event.
        List<String> scripts = scriptsUntil("nativeCacheComplete");
        assertEquals(4, scripts.size());
        // The two progress updates are joined because their order is not asserted.
        String progress = scripts.get(0) + scripts.get(1);
        assertTrue(progress.contains("JeeneeBrowserAPI.offlineProgressChanged({\"total\":2,\"cached\":0})"));
        assertTrue(progress.contains("JeeneeBrowserAPI.offlineProgressChanged({\"total\":2,\"cached\":1})"));
        assertEquals("cached()", scripts.get(2));
        assertTrue(scripts.get(3).contains("'nativeCacheComplete', false, false, {\"type\":\"CacheChanged\"}"));
        // One stored file for each downloaded URL.
        assertEquals(2, new File(OfflineCache.getOfflineCachePath()).list().length);

        // The files are cached but the template is not current yet, so nothing is served.
        assertNull(served(app));
        bridge("setCurrentTemplate", "tmpl");
        assertEquals("body of /app.js", served(app));
        assertEquals("body of /style.css", served(style));

        // Caching tmpl again with only app.js drops style.css from both disk and table; the
        // callback is the last script run.
        bridge("cacheFiles", "[\"" + app + "\"]", "tmpl", "recached()");
        assertEquals("recached()", lastJs());
        assertEquals(1, new File(OfflineCache.getOfflineCachePath()).list().length);
        assertEquals(1, cachedRows().size());
        assertNull(served(style));

        // After a relaunch, app.js is served again once the template is set, so the cache outlives
        // the activity.
        launchApp();
        bridge("setCurrentTemplate", "tmpl");
        assertEquals("body of /app.js", served(app));

        // clearCache empties both the table and the cache folder.
        bridge("clearCache");
        assertEquals(0, cachedRows().size());
        assertEquals(0, new File(OfflineCache.getOfflineCachePath()).list().length);
        assertNull(served(app));
    }

    @Test
    public void requestsMadeDuringADownloadRunInTurn() throws Exception {
        // The slow path delays its body by 300 ms, so the first download is still running while
        // the next two are queued.
        final String slow = server.url("/slow.js").toString();
        final List<String> finished = new ArrayList<String>();
        // The cache is called directly, and each Runnable records when its template has finished.
        OfflineCache cache = new OfflineCache(activity);
        cache.setCachedFilesForAppTemplate("first", new String[]{slow}, new Runnable() {
            @Override
            public void run() {
                finished.add("first");
            }
        });
        cache.setCachedFilesForAppTemplate("second", new String[]{app}, new Runnable() {
            @Override
            public void run() {
                finished.add("second");
            }
        });
        cache.setCachedFilesForAppTemplate("third", new String[]{style}, new Runnable() {
            @Override
            public void run() {
                finished.add("third");
            }
        });
        // Right after queuing, the second request has not finished, because it waits behind the
        // slow first one.
        assertFalse(finished.contains("second"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.size() == 3;
            }
        });
        assertEquals(3, cachedRows().size());
        // Clearing twice in a row must still work on an already empty cache.
        cache.clearCache();
        cache.clearCache();
        assertEquals(0, cachedRows().size());
    }
}
