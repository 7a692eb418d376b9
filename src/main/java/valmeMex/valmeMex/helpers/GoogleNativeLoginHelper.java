/*
 * Opens a login request URI in an external browser app. AppAuth's BrowserSelector picks the
 * browser, and a VIEW intent pinned to that browser's package is started with a Custom Tabs extra
 * that hides the title.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

public class GoogleNativeLoginHelper {
    public static void initiateExternalBrowserLogin(Context context, Uri requestUri) {
        // The matcher accepts every descriptor, so the selection is left entirely to
        // BrowserSelector's own preference order.
        BrowserDescriptor browserDescriptor = BrowserSelector.select(
                context,
                new BrowserMatcher() {
                    @Override
                    public boolean matches(@NonNull BrowserDescriptor descriptor) {
                        // any browser is accepted
                        return true;
                    }
                });

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Pinning the package makes the chosen browser handle the URI instead of any other app
        // registered for it.
        intent.setPackage(browserDescriptor.packageName);
        intent.setData(requestUri);

        // we don't need a title for this tab
        Logger.logDebug("logging in to google using external webview");
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
        context.startActivity(intent);
    }
}
