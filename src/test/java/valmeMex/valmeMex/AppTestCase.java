/*
 * Shared base for Robolectric tests of the app. Before each test it starts MainActivity from the
 * package's launch intent and keeps the controller, activity and WebView. Helpers read back what
 * the shadow WebView and shadow activity recorded, and call a bridge method marked
 * @JavascriptInterface by reflection. await and scriptsUntil pump the main looper so work posted
 * from background threads can run, and each fails after about twenty seconds.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valmeMex.valmeMex.activities.MainActivity;

/**
 * Starts the app as the launcher does, and calls the page bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void launchApp() {
        launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("valmeMex.valmeMex"));
    }

    protected void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebView exists when
        // it is looked up.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.appsheet_webview);
    }

    protected Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("JeeneeAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            // Only annotated methods with the same name and argument count qualify; if several
            // overloads match, whichever reflection lists first is called.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                // An exception thrown by the bridge method arrives wrapped in
                // InvocationTargetException.
                return method.invoke(bridge, args);
            }
        }
        // Also thrown when the method exists but lacks the annotation or takes a different number
        // of arguments.
        throw new NoSuchMethodException(name);
    }

    protected WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the main looper's tasks, which background threads post, until the condition holds.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 20000000000 nanoseconds is 20 seconds.
        long end = System.nanoTime() + 20000000000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            // idle() runs the tasks already queued, and the sleep gives background threads time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Each script the page is given, in order, until one holds the marker.
     */
    protected List<String> scriptsUntil(String marker) throws Exception {
        final List<String> scripts = new ArrayList<String>();
        long end = System.nanoTime() + 20000000000L;
        // Stops once the latest recorded script contains the marker.
        while (scripts.isEmpty() || !scripts.get(scripts.size() - 1).contains(marker)) {
            if (System.nanoTime() > end) {
                fail("timed out: " + scripts);
            }
            // Runs one task at a time, so the script each task sets can be captured before the
            // next task replaces it.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            String script = lastJs();
            // The shadow keeps only the last script, so the same script repeated in a row is
            // recorded once.
            if (script != null && (scripts.isEmpty() || !script.equals(scripts.get(scripts.size() - 1)))) {
                scripts.add(script);
            }
        }
        return scripts;
    }
}
