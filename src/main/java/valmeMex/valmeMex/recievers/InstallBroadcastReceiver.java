/*
 * Handles an install broadcast that carries a "referrer" extra. When the extra has text, it is
 * used as an app guid to create a home screen shortcut. Once shortcut creation reports back,
 * MainActivity is started with the same value under "appid". Without the extra, nothing happens
 * beyond a debug log.
 */
package valmeMex.valmeMex.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.ShortcutCreationResultCallback;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.util.Util;

/**
 * Works together with MainActivity
 * */
public class InstallBroadcastReceiver extends BroadcastReceiver {
    private static final String REFERRER_EXTRA_KEY = "referrer";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String referrer = intent.getStringExtra(REFERRER_EXTRA_KEY);

        if (Util.isNullOrEmpty(referrer)) {
            Logger.logDebug("referrer extra is null or empty - not automatically creating a shortcut");
        } else {
            HomescreenShortcutManager.createHomescreenShortcut(context, referrer, new ShortcutCreationResultCallback(){

                @Override
                public void onFinish(boolean isShortcutCreatedForAppGuid) {
                    // MainActivity is opened even when shortcut creation fails; the user only sees
                    // a toast about the failure.
                    if (!isShortcutCreatedForAppGuid) {
                        Toaster.displayToast("Failed to create a shortcut");
                    }
                    Intent openAppForUnknownGuidIntent = new Intent(context, MainActivity.class);
                    // referrer and context are declared final so this anonymous callback can
                    // capture them.
                    openAppForUnknownGuidIntent.putExtra("appid", referrer);
                    openAppForUnknownGuidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //must do this for the application context
                    context.startActivity(openAppForUnknownGuidIntent);
                }
            });
        }
    }
}
