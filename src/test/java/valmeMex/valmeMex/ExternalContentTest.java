/*
 * Tests where links handed to the bridge go. PDF links go through PdfViewerActivity and
 * CachedContentProvider, other links open in ExternalContentActivity, and Google sign-in opens in
 * an installed browser. A MockWebServer serves the downloads and is shut down after each test.
 * openPdf drives the bridge, builds the viewer from the intent the bridge produced, and waits
 * until the viewer finishes.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.PdfViewerActivity;
import valmeMex.valmeMex.storage.CachedContentProvider;

public class ExternalContentTest extends AppTestCase {
    /**
     * A fresh server for each test, since JUnit creates a new instance of the class for every test
     * method.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private PdfViewerActivity openPdf(String url) throws Exception {
        // The bridge's externalLink must start PdfViewerActivity for this URL and pass the URL in
        // pdf_url.
        bridge("externalLink", url);
        Intent intent = nextStarted();
        assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("pdf_url"));
        // Built from the recorded intent, because Robolectric records started activities without
        // running them.
        final PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        // The viewer finishes only after the download ends and showPdf has run, so this waits for
        // the whole flow.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.isFinishing();
            }
        });
        return viewer;
    }

    @Test
    public void pdfLinkIsDownloadedAndHandedToAViewerOnce() throws Exception {
        byte[] pdf = "%PDF-1.4 test".getBytes("UTF-8");
        // The queued response answers the first request, and url() starts the server if it is not
        // running yet.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody(new Buffer().write(pdf)));
        PdfViewerActivity viewer = openPdf(server.url("/docs/report.pdf").toString());

        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        // The content URI path is the file's absolute path inside the viewer's cache folder.
        assertEquals("content://valmeMex.valmeMex.cachedcontent" + viewer.getCacheDir().getAbsolutePath() + "/report.pdf", uri.toString());

        CachedContentProvider provider = Robolectric.setupContentProvider(CachedContentProvider.class, uri.getAuthority());
        Cursor cursor = provider.query(uri, new String[]{"_display_name"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("report.pdf", cursor.getString(0));
        // Only the display name column is answered; a query for _size alone returns null.
        assertNull(provider.query(uri, new String[]{"_size"}, null, null, null));

        ParcelFileDescriptor file = provider.openFile(uri, "r");
        assertArrayEquals(pdf, IOUtils.toByteArray(new FileInputStream(file.getFileDescriptor())));
        // The first open succeeds and a second returns null, so a file that showPdf allowed can be
        // opened only once.
        assertNull(provider.openFile(uri, "r"));
    }

    @Test
    public void failedPdfDownloadShowsAToast() throws Exception {
        // Starting and then stopping the server gives a URL where nothing is listening, so the
        // download fails.
        server.start();
        String url = server.url("/gone.pdf").toString();
        server.shutdown();
        PdfViewerActivity viewer = openPdf(url);
        // The toast is posted to the main looper, so the looper must run before the toast text can
        // be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Failed to download pdf", ShadowToast.getTextOfLatestToast());
        // A failed download starts no viewer.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void otherLinksOpenInTheExternalContentActivity() throws Exception {
        bridge("externalLink", "https://example.com/help");
        Intent intent = nextStarted();
        assertEquals(ExternalContentActivity.class.getName(), intent.getComponent().getClassName());

        ExternalContentActivity external = Robolectric.buildActivity(ExternalContentActivity.class, intent).setup().get();
        // The WebView is the only child of the content frame, since the activity set it as its
        // content view.
        WebView page = (WebView) ((ViewGroup) external.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/help", shadowOf(page).getLastLoadedUrl());
        // No bridge is attached to external pages.
        assertNull(shadowOf(page).getJavascriptInterface("JeeneeAndroid"));
    }

    @Test
    public void googleSignInOpensTheSelectedBrowser() throws Exception {
        // Installs a fake browser package whose one activity accepts http and https VIEW intents,
        // so it resolves as a browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        PackageInfo browserPackage = new PackageInfo();
        browserPackage.packageName = browser.getPackageName();
        browserPackage.signatures = new Signature[]{new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(browserPackage);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        bridge("GoogleSignIn", "https://accounts.example.com/auth?state=1");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The sign-in URL goes straight to that browser package rather than to a chooser.
        assertEquals("org.example.browser", intent.getPackage());
        assertEquals("https://accounts.example.com/auth?state=1", intent.getDataString());
    }
}
