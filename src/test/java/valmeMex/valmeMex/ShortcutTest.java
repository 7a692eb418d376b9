/*
 * Tests of homescreen shortcuts, run against a local ShortcutConfigServer that serves app entries
 * from stubs/shortcutconfig. Before each test the server starts on a free port, and its base URL
 * is set under the system property named by HomescreenShortcutManager. After each test the
 * property is cleared and the server stopped. A shortcut attempt ends with a toast, so the checks
 * first wait for the expected toast text. An install referrer broadcast is also checked for
 * opening the app.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shortcutconfig.ShortcutConfigServer;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;

public class ShortcutTest extends AppTestCase {
    private ShortcutConfigServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        server = new ShortcutConfigServer(new File("stubs/shortcutconfig"), 0);
        System.setProperty(HomescreenShortcutManager.SHORTCUT_BASE_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(HomescreenShortcutManager.SHORTCUT_BASE_URL_PROPERTY);
        server.stop();
    }

    /**
     * Polls until the latest toast text matches, because the toast marks the end of the shortcut
     * attempt.
     */
    private static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void createShortcutInstallsTheListedApp() throws Exception {
        bridge("createShortcut", "YOUR_APP_GUID");
        awaitToast("Successfully created shortcut");

        // The install request is the last broadcast sent.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("valmeMex", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertEquals(192, icon.getWidth());
        assertEquals(192, icon.getHeight());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut reopens the app with createShortcut=false, unlike the createShortcut=true
        // intent in the next test, which asks for a shortcut.
        assertEquals("appsheet://?appId=YOUR_APP_GUID&createShortcut=false", shortcut.getDataString());
    }

    @Test
    public void unlistedAppFromAnIntentGivesTheFailureToast() throws Exception {
        // The server has no entry for unlisted, so creation fails and the current guid stays the
        // configured one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://appsheet.com?appId=unlisted&createShortcut=true")));
        awaitToast("Failed to create shortcut");
        assertEquals("YOUR_APP_GUID", activity.getCurrentAppGuid());
    }

    @Test
    public void installReferrerOpensTheApp() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        // setPackage directs the broadcast to this app, and the referrer extra is taken as the app
        // id.
        application.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(application.getPackageName()).putExtra("referrer", "YOUR_APP_GUID"));
        // The started activity shows up only after the broadcast is handled, so the application is
        // polled for it.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(application).peekNextStartedActivity() != null;
            }
        });
        Intent open = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("YOUR_APP_GUID", open.getStringExtra("appid"));
    }
}
