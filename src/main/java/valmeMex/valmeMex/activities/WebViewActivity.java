/*
 * Base for activities that host a WebView and talk with its page both ways. Java reaches the page
 * through scripts run on the UI thread, either as window events built from a template asset or as
 * direct function calls. The page reaches Java through an interface the subclass supplies, which
 * is added in onStart. onCreate loads the template before events can be dispatched, and a subclass
 * calls setupWebView to set up the view and its geolocation prompts. Each onStart also gives the
 * Stetho dumpapp plugins callbacks into this activity, and onDestroy takes them back only if no
 * later activity has claimed them.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.web.BaseWebChromeClient;

public abstract class WebViewActivity extends BaseActivity
{
    /**
     * Event type dispatched when the system reports low memory; the page gets it as a window event
     * with a null detail.
     */
    protected final static String LOW_MEMORY_FUNCTION_NAME = "nativeLowMemory";

    protected final static String CACHING_PROGRESS_EVENT_NAME = "nativeCacheProgress";
    /**
     * Event type whose detail is the completion info's JSON.
     */
    protected final static String CACHING_COMPLETE_EVENT_NAME = "nativeCacheComplete";

    /**
     * Global function the page must define to receive caching progress; it is called directly, not
     * dispatched as an event.
     */
    private static final String CACHE_PROGRESS_METHOD_NAME = "JeeneeBrowserAPI.offlineProgressChanged";

    /**
     * Asset holding the event-dispatch script template, read once in onCreate.
     */
    private static final String DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME = "dispatch_event.js";
    /**
     * Request code sent with the fine location request made for the page's geolocation prompts.
     */
    protected static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;
    /**
     * The detail placeholder includes its quotes, so the JSON replaces the whole quoted string and
     * reaches the page as an object rather than as a string.
     */
    private static final String DISPATCH_EVENT_TYPE = "{type}";
    private static final String DISPATCH_EVENT_DETAIL = "\"{detail}\"";
    /**
     * Template text; stays null if the asset could not be read in onCreate.
     */
    private String dispatchEventJavascript;
    /**
     * The activity that last gave the dumpapp plugins its listeners; only it takes them back.
     */
    private static WebViewActivity dumpAppPluginsActivity;

    @NotNull
    protected abstract WebView getWebView();

    /**
     * Object exposed to the page under the name from getJavascriptInterfaceName; onStart adds
     * nothing when either method returns null.
     */
    protected abstract Object getJavascriptInterface();
    protected abstract String getJavascriptInterfaceName();

    /**
     * Reads the whole asset into a string and assigns the field only after the read and close
     * succeed, so a failed read leaves the field unchanged.
     */
    private void loadDispatchEventJavascript(Context context) throws IOException
    {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open(DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME);
        String safeDispatchEventJavascript = IOUtils.toString(inputStream);
        inputStream.close();

        dispatchEventJavascript = safeDispatchEventJavascript;
    }

    /**
     * Fills every occurrence of both placeholders by plain text replacement and runs the result.
     * For example, type nativeCacheComplete with detail {"done":true} replaces "{detail}" with
     * {"done":true}. detailJson is inserted as is, so it must already be valid JavaScript.
     */
    protected void dispatchWindowEvent(String type, String detailJson)
    {
        String dispatchEventJavascriptWithType = dispatchEventJavascript.replace(DISPATCH_EVENT_TYPE, type);
        // a missing detail becomes a javascript null
        String dispatchEventScript = dispatchEventJavascriptWithType.replace(DISPATCH_EVENT_DETAIL, String.valueOf(detailJson));

        executeJavascript(dispatchEventScript);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // A failure is only logged, so the activity still opens; the template then stays null
            // for later dispatches.
            loadDispatchEventJavascript(this);
        }
        catch (Exception exc)
        {
            Logger.logDebugException("failed to load event dispatcher javascript", exc);
        }
    }

    protected void reload()
    {
        getWebView().reload();
    }

    /**
     * Turns on JavaScript, DOM storage, databases and the app cache under the app's cache
     * directory. It lets the page scale to a wide viewport, and installs the chrome client that
     * routes geolocation prompts through the runtime location permission.
     */
    protected void setupWebView()
    {
        WebView webView = getWebView();

        makeWebViewDebuggableIfDebugBuild();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebViewActivityWebChromeClient());

        // The mixed content setting exists only from Lollipop; from there on, http resources may
        // load into https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Posts the script to the UI thread, where WebView calls must run, so callers on any thread
     * can use it; the script runs after this method returns.
     */
    protected void executeJavascript(final String script)
    {
        final WebView webView = getWebView();

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // From KitKat the script is evaluated in place and its result is dropped through
                // the null callback; earlier versions load it as a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    webView.evaluateJavascript(script, null);
                }
                else
                {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's flags, so a build not marked debuggable never
     * turns on remote debugging.
     */
    protected void makeWebViewDebuggableIfDebugBuild()
    {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int applicationFlags = applicationInfo.flags;
        int debugFlag = ApplicationInfo.FLAG_DEBUGGABLE;

        if (0 != (applicationFlags & debugFlag))
        {
            makeWebviewDebuggable();
        }
    }

    protected final void makeWebviewDebuggable()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Static switch that covers every WebView in the process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Adds the interface only from JELLY_BEAN_MR1 onward; on older versions it adds nothing, logs
     * a debug message and returns false.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private boolean safelyAddJavascriptInterface(Object javaScriptInterface, String interfaceName)
    {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWebView().addJavascriptInterface(javaScriptInterface, interfaceName);
        }
        else
        {
            success = false;

            Logger.logDebug("failed to add javascript interface to webview");
        }

        return success;
    }

    protected final void sendLowMemoryWarning()
    {
        dispatchWindowEvent(LOW_MEMORY_FUNCTION_NAME, null);
    }

    /**
     * Calls the page's progress function directly with the info's JSON. For JSON {"p":5} the
     * script is try{NAME({"p":5})}catch(e){}, so a page that lacks the function or throws from it
     * produces no error.
     */
    protected final void sendCachingProgress(CachingProgressInfo progressInfo)
    {
        String cacheCompleteScript = CACHE_PROGRESS_METHOD_NAME + "(" + progressInfo.toJSON() + ")";
        String wrappedScript = surroundWithTryCatch(cacheCompleteScript);

        executeJavascript(wrappedScript);
    }

    protected final void sendCachingComplete(CachingCompletionInfo completionInfo)
    {
        dispatchWindowEvent(CACHING_COMPLETE_EVENT_NAME, completionInfo.toJSON());
    }

    /**
     * Puts the code inside a try with an empty catch block, so any exception it throws is dropped.
     */
    private String surroundWithTryCatch(String stuffToSurround)
    {
        String openTry = "try{";
        String closeTryOpenCatch = "}catch(e){";
        String close = "}";

        return openTry + stuffToSurround + closeTryOpenCatch + close;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        sendLowMemoryWarning();
    }

    protected class WebViewActivityWebChromeClient extends BaseWebChromeClient
    {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // The runtime fine location request takes the place of the WebView's own prompt, and
            // the page is answered when that request completes.
            List<String> permissions = Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
            PermissionResultCallback resultCallback = new PermissionResultCallback()
            {
                @Override
                public void onPermissionResult(int[] grantResults, Status result)
                {
                    // geolocation is granted to the page only when the permission is granted
                    boolean allow = (null != result) && result.isSuccess();
                    // The grant is kept for the origin only when allowed, so a denial is not
                    // remembered and the page can trigger a new request later.
                    boolean remember = allow;

                    callback.invoke(origin, allow, remember);
                }
            };

            explicitlyRequestPermission(permissions, ACCESS_FINE_LOCATION_REQUEST_CODE, resultCallback);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Object javascriptInterface = getJavascriptInterface();
        String interfaceName = getJavascriptInterfaceName();

        // Both values must be non-null; where adding is not possible, only a debug log records it.
        if ((null != javascriptInterface) && (null != interfaceName))
        {
            safelyAddJavascriptInterface(javascriptInterface, interfaceName);
        }

        // Each start replaces the plugins' callbacks, so dumpapp commands go to the activity
        // started most recently.
        JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface(new JavascriptInterfaceDumpAppPlugin.JavascriptInjector()
        {
            @Override
            public void executeJavascript(String js)
            {
                WebViewActivity.this.executeJavascript(js);
            }
        });

        PageDumpAppPlugin.getInstance().setOnReloadCommandListener(new PageDumpAppPlugin.OnReloadCommand()
        {
            @Override
            public void onReload()
            {
                // The reload is posted to the UI thread because the listener runs on whatever
                // thread the dump command arrives on.
                WebViewActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WebViewActivity.this.reload();
                    }
                });
            }
        });
        // Recorded last, so onDestroy can tell whether this activity still owns the plugin
        // callbacks.
        dumpAppPluginsActivity = this;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only the owner clears the callbacks, so an older activity destroyed after a newer one
        // started leaves the newer one's callbacks in place. Once cleared, both plugins report
        // that nothing is active.
        if (dumpAppPluginsActivity == this)
        {
            dumpAppPluginsActivity = null;
            JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface(null);
            PageDumpAppPlugin.getInstance().popReloadCommandListener();
        }
    }
}
