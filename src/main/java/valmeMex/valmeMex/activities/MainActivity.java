/*
 * Hosts a web app in a WebView and links page script to native Android features. onCreate builds
 * the storage helpers, forwards offline-cache progress and completion to the inherited send
 * methods, then either acts on the launching intent or loads the start URL of the single
 * configured app id. Page script calls the JeeneeAndroid interface object for navigation, photos,
 * barcode scanning, caching, shortcuts and UI changes; those calls arrive on a WebView background
 * thread, so view work is posted with runOnUiThread. Photo capture spans several calls: the
 * permission result stores the script callback, the picker result sets currentPhotoToken, and the
 * callback then receives that token. Activity results are routed by request code to the handlers
 * registered in initializeActivityResultHandlers.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.ShortcutCreationResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.GoogleNativeLoginHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.storage.NotificationSubscriptionStore;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

public class MainActivity extends WebViewActivity {
    /**
     * Intent extra holding a full URL; handleIntent loads it only when its scheme and host match
     * getAppSheetHost.
     */
    public static final String OPEN_URL_EXTRA_KEY = "url";
    /**
     * Query parameter names read from a deep-link data URI; they are case-sensitive, so "appId"
     * here differs from the "appid" extra key below.
     */
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";
    public static final String APP_ID_EXTRA_KEY = "appid";
    /**
     * The template extra is checked before the app id extra, and it is also the fallback when a
     * data URI carries no app id.
     */
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";

    private static final String DEFAULT_APP_TEMPLATE = "default";
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 0;

    private static final String DEFAULT_APP_LONG_NAME = "";
    private static final String DEFAULT_APP_VERSION = "";

    /**
     * The only app id that startApp and handleIntent will load; WHITELABEL_KEY derived from it is
     * sent as the wlg start-URL parameter.
     */
    private static final String APP_GUID = "YOUR_APP_GUID";
    private static final String WHITELABEL_KEY = "appsheet-" + APP_GUID;

    /**
     * Set to APP_GUID in onCreate, by startApp and by setCurrentAppGuid from script; handleIntent
     * compares against it to avoid reloading the running app.
     */
    private String currentAppGuid;
    /**
     * Lazily filled by getAppVersion; null means the package lookup has not yet produced a value.
     */
    private String cachedAppVersion;
    private String currentAppLongName;
    private PhotoStorage photoStorage;

    /**
     * Token of the most recent photo, set by the picker results and handed out once by
     * returnPhoto.
     */
    private String currentPhotoToken;
    /**
     * Script template with a {0} placeholder, stored only after the photo permissions are granted.
     */
    private String currentJavascriptPhotoCallback;

    /**
     * Each request code must match both a handler in initializeActivityResultHandlers and the code
     * passed to startActivityForResult.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;

    private static final int DEFAULT_PHOTO_WIDTH = 600;
    /**
     * Width passed to getBitmapForToken; starts at 600 and is replaced by setMaxImageResolution.
     */
    private int photoWidth;
    /**
     * One-shot flag set when a URL extra is loaded and read-and-cleared by
     * getAndResetShouldClearHistoryAfterLoad.
     */
    private boolean clearHistoryAfterLoad;

    private NotificationSubscriptionStore subscriptionStore;

    private WebView webView;
    private OfflineCache offlineCache;
    private View loadingView;
    /**
     * Contents of the back.js asset, or an empty string if reading it failed; run on every back
     * press.
     */
    private String backButtonJavascript;

    private static final String BACK_JAVASCRIPT_FILE_NAME = "back.js";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated and webView assigned before super.onCreate, so getWebView already
        // returns the view from that point on.
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.appsheet_webview);

        super.onCreate(savedInstanceState);
        offlineCache = new OfflineCache(this);
        photoStorage = new PhotoStorage(this);
        subscriptionStore = new NotificationSubscriptionStore(this);

        loadingView = findViewById(R.id.loading_view);

        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;
        photoWidth = DEFAULT_PHOTO_WIDTH;

        currentAppGuid = APP_GUID;

        // Must run after offlineCache and photoStorage exist, because the MainWebViewClient built
        // in setupWebView receives both.
        setupWebView();

        initializeBackButtonJavascript();

        offlineCache.setCacheCompletedListener(new OfflineCache.CacheCompletedListener() {
            @Override
            public void onCachingComplete(CachingCompletionInfo info) {
                sendCachingComplete(info);
            }
        });

        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(CachingProgressInfo info) {
                sendCachingProgress(info);
            }
        });

        // handleIntent returns false when it neither loaded a URL nor started an app, so the
        // configured app is loaded as the default start page.
        if (!handleIntent(getIntent())) {
            startApp(currentAppGuid);
        }
    }

    @Override
    protected void initializeActivityResultHandlers() {
        // Maps request codes to result handlers; TAKE_PHOTO and CHOOSE_PHOTO come from
        // openPhotoPickerDialog, SCAN from scanCode.
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });
    }

    /**
     * Reads the whole back.js asset into memory through IOUtils.copy; on IOException it logs and
     * stores an empty script so onBackPressed still has a non-null string.
     */
    private void initializeBackButtonJavascript() {
        StringWriter writer = new StringWriter();

        try {
            InputStream backJavascriptStream = getAssets().open(BACK_JAVASCRIPT_FILE_NAME);
            IOUtils.copy(backJavascriptStream, writer);
            backJavascriptStream.close();
        } catch (IOException e) {
            Logger.logDebugException("failed to load back button javascript", e);
            backButtonJavascript = "";
            return;
        }

        backButtonJavascript = writer.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @SuppressWarnings("ConstantConditions")
    private boolean handleIntent(Intent intent) {
        if (intent.hasExtra(OPEN_URL_EXTRA_KEY)) {
            String url = intent.getStringExtra(OPEN_URL_EXTRA_KEY);
            if (isAppSheetUrl(url)) {
                clearHistoryAfterLoad = true;
                webView.loadUrl(url);

                return true;
            }
            Logger.logDebug("ignoring url extra outside of the app host");
        }

        String appGuidToBeOpened = null;
        boolean shouldCreateShortcut = false;

        if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            appGuidToBeOpened = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            shouldCreateShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        }
        else if (intent.hasExtra(APP_ID_EXTRA_KEY)) {
            appGuidToBeOpened = intent.getStringExtra(APP_ID_EXTRA_KEY);
            shouldCreateShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        }
        else if (intent.getData() != null) {
            Uri startingUri = intent.getData();
            // the login host carries a returnticket query parameter that is loaded in the webview
            if ("login".equals(startingUri.getHost())) {
                String returnTicket = startingUri.getQueryParameter("returnticket");
                // A return ticket pointing anywhere other than the app host is not loaded, and the
                // method continues with the generic URI handling.
                if (returnTicket != null && isAppSheetUrl(returnTicket)) {
                    webView.loadUrl(returnTicket);
                    return true;
                }
            }

            // Exact, case-sensitive host match via String.equals, and a different host from the
            // www host used by isAppSheetUrl.
            if ("appsheet.com".equals(startingUri.getHost())) {
                appGuidToBeOpened = startingUri.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                shouldCreateShortcut = startingUri.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);
            }

            if (appGuidToBeOpened == null) {
                // if we could not find a guid in the uri, we fall back to whatever is set in the
                // template name extra
                appGuidToBeOpened = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }

        // Null or empty means there is no target, and the caller decides what to load.
        if (Util.isNullOrEmpty(appGuidToBeOpened)) {
            return false;
        }

        // The shortcut is requested whether or not the app is started below; the toast appears
        // when the helper reports its result.
        if (shouldCreateShortcut) {
            HomescreenShortcutManager.createHomescreenShortcut(this, appGuidToBeOpened, new ShortcutCreationResultCallback() {
                @Override
                public void onFinish(boolean result) {
                    if (!result) {
                        Toaster.displayToast("Failed to create shortcut");
                    }
                    else {
                        Toaster.displayToast("Successfully created shortcut");
                    }
                }
            });
        }

        // Starts only an id that differs from the running one and equals APP_GUID; every other id
        // falls through to false.
        if (!currentAppGuid.equals(appGuidToBeOpened) && appGuidToBeOpened.equals(APP_GUID)) {
            startApp(appGuidToBeOpened);
            return true;
        }

        return false;
    }

    /**
     * Memoizes the versionName of this package. Any exception stores an empty string so the lookup
     * is not retried, while a null versionName leaves the cache null and the lookup repeats on the
     * next call.
     */
    private String getAppVersion() {
        String appVersion;
        if (cachedAppVersion != null) {
            appVersion = cachedAppVersion;
        }
        else {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                cachedAppVersion = pInfo.versionName;
            }
            catch (Exception ex) {
                Logger.logDebugException("failed to get version name", ex);
                cachedAppVersion = DEFAULT_APP_VERSION;
            }

            appVersion = cachedAppVersion;
        }

        return appVersion;
    }

    public static String getAppSheetHost() {
        return "https://www.appsheet.com";
    }

    /**
     * Compares only scheme and host, ignoring case; path, port and query are not checked. A
     * relative URL parses with a null scheme, and equalsIgnoreCase(null) returns false, so it is
     * rejected, as is an http URL on the right host.
     */
    private static boolean isAppSheetUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri appSheetUri = Uri.parse(getAppSheetHost());
        return appSheetUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && appSheetUri.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Builds host +
     * "?appver=…&android=true&from=<appId>&closeAfterSync=<flag>&a=1t&osv=<release>&wlg=<key>&whitelabel=true",
     * then appends hashState verbatim. For appId "abc" and version "1.2" the query starts
     * "?appver=1.2&android=true&from=abc&closeAfterSync=false".
     */
    private String getStartUrlForApp(final String appId, final String hashState, final boolean closeAfterSync) {
        String baseUrl = "?appver=" + getAppVersion()
                + "&android=true"
                + "&from=" + appId
                + "&closeAfterSync=" + closeAfterSync
                + "&a=1t"
                + "&osv=" + Build.VERSION.RELEASE
                + "&wlg=" + WHITELABEL_KEY;

        baseUrl += "&whitelabel=true";

        return getAppSheetHost() + baseUrl + hashState;
    }

    /**
     * An empty hashState adds nothing after the query string.
     */
    private String getStartUrlForApp(final String appId) {
        return getStartUrlForApp(appId, "", false);
    }

    /**
     * Posted to the UI thread because the JS bridge calls this from a background thread; INVISIBLE
     * keeps the view's layout space.
     */
    public void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showLoadingView() {
        runOnUiThread(new Runnable() {
           @Override
           public void run() {
               loadingView.setVisibility(View.VISIBLE);
           }
        });
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();

        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    // only the configured app can be started
    private void startApp(final String appId) {
        // Any other id returns silently, leaving currentAppGuid and the loaded page unchanged.
        if (!appId.equals(APP_GUID)) {
            return;
        }
        currentAppGuid = appId;
        webView.loadUrl(getStartUrlForApp(appId));
    }

    private void startApp(final String appId, final String hashState) {
        // Same guard as the one-argument overload; hashState follows the query string.
        if (!appId.equals(APP_GUID)) {
            return;
        }
        currentAppGuid = appId;
        webView.loadUrl(getStartUrlForApp(appId, hashState, false));
    }

    private void startApp(final String appId, final String hashState, final boolean closeAfterSync) {
        // Same guard; closeAfterSync is written into the start URL as true or false.
        if (!appId.equals(APP_GUID)) {
            return;
        }
        currentAppGuid = appId;
        webView.loadUrl(getStartUrlForApp(appId, hashState, closeAfterSync));
    }

    @NotNull
    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    public String getCurrentAppGuid() {
        return currentAppGuid;
    }

    public String getCurrentAppLongName()
    {
        return currentAppLongName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        offlineCache.clearCacheCompletedListener();
        offlineCache.clearCacheProgressListener();
    }

    private class JeeneeAndroidJavascriptInterface {
        public static final String NAME = "JeeneeAndroid";

        @JavascriptInterface
        public void GoogleSignIn(String data) {
            GoogleNativeLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(data));
        }

        @JavascriptInterface
        public void openInNativeBrowser(String url) {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        @JavascriptInterface
        public void navigateToApp(final String appGuid, final String hash) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            // loadUrl must run on the UI thread, so startApp is posted; ids other than APP_GUID
            // are ignored there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appGuid, hash);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String hash) {
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            // Same as navigateToApp, but the start URL carries closeAfterSync=true.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, hash, true);
                }
            });
        }

        @JavascriptInterface
        public void pushToWearable() {
            Logger.logDebug("JeeneeAndroid - pushToWearable");
            Logger.logDebug("wearable is not yet enabled");
        }

        @JavascriptInterface
        public void subscribeToApps(String currentAppGalleryOrApp, String appGuidList) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");
        }

        @JavascriptInterface
        public void setImageActionToGalleryPicker() {
            Logger.logDebug("JeeneeAndroid - setImageActionToGalleryPicker");
        }

        @JavascriptInterface
        public void createShortcut(String appIdToUseForShortcut) {
            Logger.logDebug("JeeneeAndroid - createShortcut");

            // Uses the id supplied by script as is; the toast reports the helper's success flag.
            HomescreenShortcutManager.createHomescreenShortcut(MainActivity.this, appIdToUseForShortcut, new ShortcutCreationResultCallback() {
                @Override
                public void onFinish(boolean success) {
                    if (success) {
                        Toaster.displayToast("Successfully created shortcut");
                    }
                    else {
                        Toaster.displayToast("Failed to create shortcut");
                    }
                }
            });
        }

        @JavascriptInterface
        public void scanCode(String callbackJavascript) {
            Logger.logDebug("JeeneeAndroid - scanCode");

            // The callback script travels with the ScanActivity intent and comes back in the
            // result's "callback" extra, so no field holds it meanwhile.
            Intent intent = new Intent(MainActivity.this, ScanActivity.class);
            intent.putExtra("callback", callbackJavascript);

            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void goBack(boolean shouldUseBrowserBack) {
            Logger.logDebug("JeeneeAndroid - goBack");
            MainActivity.this.goBack(shouldUseBrowserBack);
        }

        @JavascriptInterface
        public void takePhoto(String callback) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            // Permissions are requested first; the callback is stored only if they are granted.
            getPhotoFromUser(callback);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            makeWebviewDebuggable();
        }

        @JavascriptInterface
        public String getBase64Photo(String tokenId) {
            Logger.logDebug("JeeneeAndroid - getBase64Photo");

            Bitmap bitmap;
            try {
                bitmap = photoStorage.getBitmapForToken(MainActivity.this, tokenId, photoWidth);
            } catch (IOException e) {
                Logger.logDebugException("failed to resize photo", e);
                return "";
            }

            return BitmapUtil.bitmapToBase64(bitmap);
        }

        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug("JeeneeAndroid - returnPhoto");

            // One-shot read: a second call returns null until a new photo sets the token again.
            String lastPhotoToken = currentPhotoToken;
            currentPhotoToken = null;

            return lastPhotoToken;
        }

        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            // Routing depends only on a case-sensitive ".pdf" suffix, so "doc.pdf?x=1" opens in
            // ExternalContentActivity rather than the PDF viewer.
            resolveAndStartExternalUrl(url);
        }

        @JavascriptInterface
        public void externalIntent(String intentUri) {
            Logger.logDebug("JeeneeAndroid - externalIntent");
            startIntentUri(intentUri);
        }

        @JavascriptInterface
        public void shareText(String subject, String text) {
            Logger.logDebug("JeeneeAndroid - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, subject, text);
        }

        @JavascriptInterface
        public void openMap(String parameters) {
            Logger.logDebug("JeeneeAndroid - openMap");

            //Sample: Paris can be  ( "geo:0,0?q=Paris, France" )";
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameters));
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(mapIntent);
        }

        @JavascriptInterface
        public void clearCache() {
            offlineCache.clearCache();
        }

        @JavascriptInterface
        public void cacheFiles(String cachedfiles, String templateName, final String callbackJavascript) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(cachedfiles);
            } catch (JSONException e) {
                Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + cachedfiles, e);
                return;
            }

            ArrayList<String> list = new ArrayList<String>();

            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.get(i).toString());
                }
            } catch (Exception e) {
                Logger.logDebugException("failed to interpret json array", e);
            }

            offlineCache.setCachedFilesForAppTemplate(templateName, list.toArray(new String[list.size()]), new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.executeJavascript(callbackJavascript);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void setCurrentTemplate(String templateName) {
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate");

            // The template name is stored as the app long name exposed by getCurrentAppLongName.
            currentAppLongName = templateName;
        }

        @JavascriptInterface
        public void setCurrentAppGuid(String guid) {
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid");
            // Subscribes before storing; the stored guid becomes what handleIntent compares
            // against, with no APP_GUID check here.
            subscriptionStore.subscribeForNotifications(guid);

            currentAppGuid = guid;
        }

        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");

            // removeAllCookies with a callback exists from API 21, so on older versions this call
            // does nothing; the callback ignores the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                });
            }
        }

        @JavascriptInterface
        public void setMaxImageResolution(String resolution) {
            Logger.logDebug("JeeneeAndroid - setMaxImageResolution");

            // Expects a decimal integer string, e.g. "1024"; Integer.parseInt throws
            // NumberFormatException for anything else and photoWidth stays unchanged.
            photoWidth = Integer.parseInt(resolution);
        }

        @JavascriptInterface
        public void setAuthCookie(String authCookie) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
        }

        @JavascriptInterface
        public void closeAppSheet(String url) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");

            // Ends the activity; the url argument is not read.
            MainActivity.this.finish();
        }

        @JavascriptInterface
        public void setStatusBarColor(String statusBarColor) {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named colour;
            // unparseable input is logged and the request dropped.
            final int parsedColor;
            try {
                parsedColor = Color.parseColor(statusBarColor);
            } catch(Exception e) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + statusBarColor + "\"", e);
                return;
            }

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(parsedColor);
                }
            });
        }
    }

    private void openPhotoPickerDialog() {
        Resources resources = getResources();
        AlertDialog.Builder builder = getAlertDialogBuilder(this);

        builder.setTitle(resources.getString(R.string.select_photo_source_title));

        builder.setItems(new String[]{
                resources.getString(R.string.take_photo_source),
                resources.getString(R.string.choose_existing_source),
                resources.getString(R.string.cancel),
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 takes a photo and 1 picks one; 2 (cancel) matches no case, so the dialog
                // just closes.
                switch (which) {
                    case 0:
                        startActivityForResult(getTakePhotoIntent(), TAKE_PHOTO_REQUEST_CODE);
                        break;
                    case 1:
                        startActivityForResult(getChoosePhotoIntent(), CHOOSE_PHOTO_REQUEST_CODE);
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private Intent getTakePhotoIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file and token are created before the camera starts, so handleTakePhotoResult finds
        // the file through currentPhotoToken; EXTRA_OUTPUT tells the camera where to write.
        PhotoStorage.FileTokenPair photoFile = photoStorage.createUniqueFile();

        currentPhotoToken = photoFile.getToken();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile.getFile()));

        return intent;
    }

    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    private void handleScanResult(int resultCode, Intent data) {
        // Only RESULT_OK results are used; data is read without a null check on that path.
        if (resultCode == Activity.RESULT_OK) {
            String callback = data.getStringExtra("callback");
            String barcode = data.getStringExtra("text");

            // the code is escaped so that it stays one string inside the callback's quotes
            String quotedBarcode = JSONObject.quote(barcode).replace("'", "\\'");
            // substring strips the outer double quotes that JSONObject.quote adds. Example:
            // barcode a"b'c quotes to "a\"b'c", becomes "a\"b\'c", and a\"b\'c replaces {0}.
            String filledCallback = callback.replace("{0}", quotedBarcode.substring(1, quotedBarcode.length() - 1));
            executeJavascript(filledCallback);
        }
    }

    private void handleTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The media-scan broadcast asks the system to index the new file; rotation then
            // rewrites it in place, and a rotation failure still lets the callback run.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String photoPath = photoStorage.getFilePathOrUriForToken(currentPhotoToken);

            mediaScanIntent.setData(Uri.parse(photoPath));
            sendOrderedBroadcast(mediaScanIntent, null);

            try {
                BitmapUtil.rotateToCorrectOrientation(photoPath);
            } catch (IOException e) {
                Logger.logDebug("failed to rotate bitmap to correct orientation");
            }

            executeJavascriptPhotoCallback();
        } else {
            Logger.logDebug("did not successfully take a photo");
        }
    }

    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String path = data.getDataString();
            // The chosen content URI is stored under a fresh UUID token, so getBase64Photo and
            // returnPhoto treat it like a camera photo.
            String token = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(token, path);

            currentPhotoToken = token;

            executeJavascriptPhotoCallback();
        } else {
            Logger.logDebug("did not succesfully choose a photo");
        }
    }

    private void executeJavascriptPhotoCallback()
    {
        if (currentJavascriptPhotoCallback != null) {
            // {0} becomes the token in single quotes, e.g. "done({0})" becomes "done('<token>')";
            // without a stored callback nothing runs.
            String filledCallback = currentJavascriptPhotoCallback.replace("{0}", "'" + currentPhotoToken + "'");
            Logger.logDebug("evaluating following javascript as photo callback: " + filledCallback);
            executeJavascript(filledCallback);
        } else {
            Logger.logDebug("no javascript callback for current photo");
        }
    }

    private void resolveAndStartExternalUrl(String url)
    {
        if (url.endsWith(".pdf")) {
            Intent intent = new Intent(this, PdfViewerActivity.class);
            intent.putExtra("pdf_url", url);

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ExternalContentActivity.class);
            intent.putExtra("url", url);

            startActivity(intent);
        }
    }

    private void startIntentUri(String intentUri) {
        // The URI string is parsed as is and sent as ACTION_VIEW to whichever app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back handling is delegated to the back.js script; super is not called, so this method
        // never finishes the activity itself.
        executeJavascript(backButtonJavascript);
    }

    private void goBack(final boolean useBrowserBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses WebView history only when asked and when there is an entry; otherwise
                // moveTaskToBack sends the task to the background without finishing the activity.
                if (useBrowserBack && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }

    public void getPhotoFromUser(final String callback) {
        // Camera and external-storage read access are requested together under one request code.
        List<String> permissionsToAsk = Arrays.asList(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        });

        explicitlyRequestPermission(permissionsToAsk, PERMISSION_REQUEST_FOR_CAMERA, new PermissionResultCallback() {
            @Override
            public void onPermissionResult(int[] rawResults, Status overallResult) {
                // On Failure the error dialog is shown and the previous callback stays in place,
                // so no picker opens.
                if (overallResult == Status.Failure) {
                    displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                            getResources().getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                            getResources().getString(R.string.permission_not_granted_ok_text));

                    return;
                }

                currentJavascriptPhotoCallback = callback;
                openPhotoPickerDialog();
            }
        });
    }

    /**
     * Reads and clears the flag in one step, so only the first caller after a URL-extra load sees
     * true.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean temp = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return temp;
    }
}
