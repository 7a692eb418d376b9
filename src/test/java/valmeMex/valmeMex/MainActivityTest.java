/*
 * Robolectric tests of how the main activity loads its one configured app into the web view and
 * answers calls from the page. Each test starts from the activity, controller and web view that
 * AppTestCase prepares. It then drives them in three ways: new intents through the controller,
 * bridge calls by name, and URLs handed to the web view client. Results are read back through
 * lastUrl, lastJs and nextStarted. Each of these shows only the latest effect, so every check
 * describes the call just before it.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;

public class MainActivityTest extends AppTestCase {
    /**
     * The %s takes the closeAfterSync flag: false for a plain load, true after
     * navigateToAppAndCloseAfterSync. osv is built from the running Android release, so the
     * expected string matches on any SDK the test runs under.
     */
    private static final String START_URL = "https://www.appsheet.com?appver=1.0&android=true&from=YOUR_APP_GUID&closeAfterSync=%s&a=1t&osv="
            + Build.VERSION.RELEASE + "&wlg=appsheet-YOUR_APP_GUID&whitelabel=true";

    @Test
    public void appStartLoadsTheConfiguredAppWithTheBridge() throws Exception {
        // Starting the activity alone must already load the start URL with closeAfterSync=false;
        // no intent or bridge call comes first.
        assertEquals(String.format(START_URL, false), lastUrl());
        assertTrue(Logger.getLogFromBeginning().contains("**** application is starting ****"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopLevelExceptionHandler);
        assertTrue(shadowOf(webView).getJavascriptInterface("JeeneeAndroid") != null);
        // The loading view stays visible until a page finishes loading, as the next test shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void urlExtraOnTheAppHostLoadsAndClearsHistoryOnce() {
        // A url extra on the app's own host is loaded unchanged.
        controller.newIntent(new Intent().putExtra("url", "https://www.appsheet.com/start"));
        assertEquals("https://www.appsheet.com/start", lastUrl());
        // Finishing that page both clears the history and hides the loading view.
        client().onPageFinished(webView, lastUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_view).getVisibility());

        // A url extra on another host is ignored, so the appsheet URL is still the last one
        // loaded.
        controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/start"));
        assertEquals("https://www.appsheet.com/start", lastUrl());
    }

    @Test
    public void intentsOpenOnlyTheConfiguredApp() throws Exception {
        // A template extra that names another app still loads only the configured start URL.
        controller.newIntent(new Intent().putExtra("template", "another-app"));
        assertEquals(String.format(START_URL, false), lastUrl());

        // The guid is switched away first, so the appid extra has something to restore; the check
        // after the load shows it went back to YOUR_APP_GUID.
        bridge("setCurrentAppGuid", "another-app");
        controller.newIntent(new Intent().putExtra("appid", "YOUR_APP_GUID"));
        assertEquals(String.format(START_URL, false), lastUrl());
        assertEquals("YOUR_APP_GUID", activity.getCurrentAppGuid());

        // The returnticket parameter is URL-encoded, and its decoded form is what gets loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://login?returnticket=https%3A%2F%2Fwww.appsheet.com%2Fticket")));
        assertEquals("https://www.appsheet.com/ticket", lastUrl());
        // A returnticket on another host loads nothing, so the previous ticket URL stays last.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://login?returnticket=https%3A%2F%2Fevil.example%2Fticket")));
        assertEquals("https://www.appsheet.com/ticket", lastUrl());

        bridge("setCurrentAppGuid", "another-app");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://appsheet.com?appId=YOUR_APP_GUID")));
        assertEquals(String.format(START_URL, false), lastUrl());

        // A fresh launch with another app's appid still opens the configured app.
        launch(new Intent().putExtra("appid", "another-app"));
        assertEquals(String.format(START_URL, false), lastUrl());
    }

    @Test
    public void navigateToAppLoadsTheStartUrlWithTheHash() throws Exception {
        // The hash argument is appended after the start URL is formatted.
        bridge("navigateToApp", "YOUR_APP_GUID", "#view=Orders");
        assertEquals(String.format(START_URL, false) + "#view=Orders", lastUrl());
        bridge("navigateToAppAndCloseAfterSync", "YOUR_APP_GUID", "#sync");
        assertEquals(String.format(START_URL, true) + "#sync", lastUrl());
        // navigateToApp with a different guid loads nothing, so the closeAfterSync=true URL with
        // #sync stays last.
        bridge("navigateToApp", "another-app", "#x");
        assertEquals(String.format(START_URL, true) + "#sync", lastUrl());
    }

    @Test
    public void methodUrlsDriveTheLoadingView() throws Exception {
        View loadingView = activity.findViewById(R.id.loading_view);
        // The view is hidden first so that the effect of StartSpinner can be seen.
        bridge("hideLoadingView");
        assertEquals(View.INVISIBLE, loadingView.getVisibility());

        // URLs with jeenee_method=1 are commands. shouldOverrideUrlLoading returns true for them,
        // and the method parameter picks the action, here showing or hiding the loading view.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.appsheet.com/x?jeenee_method=1&method=StartSpinner"));
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        client().shouldOverrideUrlLoading(webView, "https://www.appsheet.com/x?jeenee_method=1&method=StopSpinner");
        assertEquals(View.INVISIBLE, loadingView.getVisibility());

        // TargetBlank passes the whole URL, command parameters included, to
        // ExternalContentActivity.
        String target = "https://www.appsheet.com/doc?jeenee_method=1&method=TargetBlank";
        client().shouldOverrideUrlLoading(webView, target);
        Intent intent = nextStarted();
        assertEquals(ExternalContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(target, intent.getStringExtra("url"));
    }

    @Test
    public void openInNativeBrowserAddsTheMissingScheme() throws Exception {
        bridge("openInNativeBrowser", "example.com/page");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/page", intent.getDataString());
    }

    @Test
    public void sharingMapsAndPageLinksReachTheirApps() throws Exception {
        // shareText wraps the send intent in a chooser titled Share with; on the inner intent only
        // the body text is checked.
        bridge("shareText", "Subject", "Body");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Body", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A geo: link is started directly on the maps activity component named here.
        bridge("openMap", "geo:0,0?q=Paris, France");
        assertEquals("com.google.android.maps.MapsActivity", nextStarted().getComponent().getClassName());

        // A mailto link goes through a chooser; its inner intent keeps the address as data and the
        // subject as an extra.
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:a@example.com?subject=Hi"));
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // sms: and tel: links are started unchanged, with the link as the intent data.
        assertTrue(client().shouldOverrideUrlLoading(webView, "sms:123"));
        assertEquals("sms:123", nextStarted().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:456"));
        assertEquals("tel:456", nextStarted().getDataString());

        // Another page on the app host is overridden and loaded by the activity itself. The
        // account login path returns false, which leaves it to the web view, and loads nothing
        // new.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.appsheet.com/other"));
        assertEquals("https://www.appsheet.com/other", lastUrl());
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://www.appsheet.com/account/login"));
        assertEquals("https://www.appsheet.com/other", lastUrl());
    }

    @Test
    public void backRunsBackJsAndGoBackFollowsTheHistory() throws Exception {
        // Back is handed to the page: it runs the back.js asset, which is compared as UTF-8 text.
        activity.onBackPressed();
        assertEquals(IOUtils.toString(activity.getAssets().open("back.js"), "UTF-8"), lastJs());

        shadowOf(webView).setCanGoBack(true);
        // goBack(true) steps back through the web view history when the view can go back.
        bridge("goBack", true);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // goBack(false) leaves the history alone, so the count stays at 1, and moves the task to
        // the back instead.
        bridge("goBack", false);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void statusBarColorIgnoresAnUnparsableColor() throws Exception {
        // An unparsable color is ignored, so the red set just before stays in place.
        bridge("setStatusBarColor", "#ff0000");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        bridge("setStatusBarColor", "not a colour");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void cookiesAndClosing() throws Exception {
        // A cookie is seeded so that clearCookies has something to remove.
        CookieManager.getInstance().setCookie("https://www.appsheet.com", "session=1");
        bridge("clearCookies");
        assertNull(CookieManager.getInstance().getCookie("https://www.appsheet.com"));
        // closeAppSheet with an empty argument finishes the activity.
        bridge("closeAppSheet", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationIsAllowedOnlyWhenGranted() {
        // A one-element array lets the anonymous callback record its answer.
        final Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        };
        // Without the permission, the prompt requests fine location; a denied result reaches the
        // callback as allow=false.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.appsheet.com", callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(allowed[0]);

        // Once the permission is granted, the same prompt answers allow=true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.appsheet.com", callback);
        assertTrue(allowed[0]);
    }

    @Test
    public void lowMemoryDispatchesTheWindowEvent() {
        // Low memory runs the nativeLowMemory window event with null as its last argument.
        activity.onLowMemory();
        assertTrue(lastJs().contains("'nativeLowMemory', false, false, null"));
    }
}
