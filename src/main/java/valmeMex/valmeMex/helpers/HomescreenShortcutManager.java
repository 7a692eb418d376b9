/*
 * Installs a launcher shortcut for an app identified by appId. On a new thread it fetches a JSON
 * configuration and reads IconUrl, HomescreenAppName and Success from it. It then downloads the
 * icon through FileDownloader, decodes and resizes it, and broadcasts the launcher's
 * INSTALL_SHORTCUT action with an intent that reopens the app. Every early return reports false to
 * the callback, and the success path reports true after the broadcast. The callback is called on
 * the background thread.
 */
package valmeMex.valmeMex.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.generic.ShortcutCreationResultCallback;
import valmeMex.valmeMex.util.BitmapUtil;

public final class HomescreenShortcutManager {
    private static final String SHORTCUT_ICON_URL_KEY = "IconUrl";
    private static final String SHORTCUT_HOMESCREEN_APP_NAME_KEY = "HomescreenAppName";
    private static final String SHORTCUT_SUCCESS_KEY = "Success";

    private static final String DUPLICATE_SHORTCUT_INTENT_EXTRA_KEY = "duplicate";

    private static final String INSTALL_SHORTCUT_ANDROID_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ANDROID_SHORTCUT_BASE_URL = "https://android-shortcut.appsheet.com/template/homescreenshortcutconfig?appid=";
    /**
     * A run or a test points the shortcut config requests elsewhere with this system property.
     */
    public static final String SHORTCUT_BASE_URL_PROPERTY = "valmeMex.shortcutBaseUrl";

    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager() {
    }

    /**
     * Same as the three-argument overload, but the caller is not told whether installation
     * succeeded.
     */
    public static void createHomescreenShortcut(final Context context, final String appId) {
        // provide a no-op callback to meet the signature of the other method
        createHomescreenShortcut(context, appId, new ShortcutCreationResultCallback() {
            @Override
            public void onFinish(boolean success) {
                // do nothing
            }
        });
    }

    /**
     * Returns immediately, and all network work happens on the new thread. The system property,
     * when set, replaces only the base URL. appId is appended as given, without encoding.
     */
    public static void createHomescreenShortcut(final Context context, final String appId, @NotNull final ShortcutCreationResultCallback onFinish) {
        final String getShortcutUrl = System.getProperty(SHORTCUT_BASE_URL_PROPERTY, ANDROID_SHORTCUT_BASE_URL) + appId;

        new Thread((new Runnable() {
            @Override
            public void run() {
                final OkHttpClient client = new OkHttpClient();
                // create our request
                Request request = new Request.Builder()
                        .url(getShortcutUrl)
                        .build();

                Response response;
                String body;
                try {
                    // execute the request
                    response = client.newCall(request).execute();
                    // Any HTTP status is accepted here. A non-JSON body, such as an error page,
                    // fails at the parse step below and reports false.
                    body = response.body().string();
                } catch (IOException e) {
                    Logger.logDebugException("failed to download shortcut configuration for url: " + getShortcutUrl, e);
                    onFinish.onFinish(false);
                    return;
                }

                JSONObject jsonObject;
                try {
                    // deserialize the response
                    jsonObject = new JSONObject(body);
                } catch (JSONException e) {
                    Logger.logDebugException("failed to parse shortcut configuration for url: " + getShortcutUrl + "with body: " + body, e);
                    onFinish.onFinish(false);
                    return;
                }

                final Bitmap bitmap;
                final String name;
                final boolean success;
                try {
                    // A missing key or a value of the wrong type throws JSONException here or at
                    // the two reads below, and this is reported as a configuration error.
                    final String iconUrl = jsonObject.getString(SHORTCUT_ICON_URL_KEY);

                    // get the logo of the app
                    Response bitmapResult = FileDownloader.downloadFileSync(iconUrl, new FileDownloader.SingleFileDownloadProgressListener() {
                        @Override
                        public void onProgress(FileDownloader.SingleFileDownloadProgress singleFileDownloadProgress) {
                            // do nothing
                        }
                    });

                    // decode the stream we got from the response
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Turning off scaling keeps the image at its source pixel size before it is
                    // resized to DEFAULT_ICON_SIZE.
                    options.inScaled = false;
                    // The Rect receives any padding decoded from the image, and this padding is
                    // not used.
                    bitmap = BitmapFactory.decodeStream(bitmapResult.body().byteStream(), new Rect(0, 0, 0, 0), options);
                    bitmapResult.close();
                    name = jsonObject.getString(SHORTCUT_HOMESCREEN_APP_NAME_KEY);
                    success = jsonObject.getBoolean(SHORTCUT_SUCCESS_KEY);
                } catch (JSONException e) {
                    Logger.logDebugException("shortcut configuration did not contain the required parameters; configuration:" + body, e);
                    onFinish.onFinish(false);
                    return;
                } catch (IOException e) {
                    Logger.logDebugException("failed to download icon for shortcut", e);
                    onFinish.onFinish(false);
                    return;
                } catch (Exception e) {
                    Logger.logDebugException("generic error interpreting shortcut configuration from server", e);
                    onFinish.onFinish(false);
                    return;
                }

                if (!success) {
                    Logger.logDebug("did not complete installation of shortcut for appid: " + appId);
                    onFinish.onFinish(false);
                    return;
                }

                int iconSize = DEFAULT_ICON_SIZE;
                // The bitmap is resized to a square of DEFAULT_ICON_SIZE pixels on each side
                // before it is put into the broadcast.
                HomescreenShortcutManager.createHomescreenShortcut(context, name, appId, BitmapUtil.resizeBitmap(bitmap, iconSize, iconSize));
                onFinish.onFinish(true);
                Logger.logDebug("successfully installed homescreen shortcut for app: " + name);
            }
        })).start();
    }

    /**
     * The shortcut intent has only data and no action or component, so the launcher resolves it
     * from the appsheet URI.
     */
    private static void createHomescreenShortcut(Context context, String name, String appId, Bitmap bitmap) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setData(createAppSheetUriToStartApp(appId));

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        addIntent.setAction(INSTALL_SHORTCUT_ANDROID_ACTION);
        context.sendBroadcast(addIntent);
    }

    /**
     * The query passes the appId and sets createShortcut=false, so the app can tell that it was
     * opened from the shortcut.
     */
    private static Uri createAppSheetUriToStartApp(String appId) {
        String uriString = "appsheet://?appId=" + appId + "&createShortcut=false";
        return Uri.parse(uriString);
    }

    /**
     * Returns the launcher's large icon size, in pixels, for the current display.
     */
    private static int getIconSizeForCurrentDisplayDensity(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLauncherLargeIconSize();
    }
}
