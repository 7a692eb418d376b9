package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Shows a toast from any thread: the toast is posted to the main thread.
 */
public final class Toaster {
    private Toaster() {
    }

    public static void displayToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application instance, so the toast still shows after the calling
                // activity has finished, as PdfViewerActivity does.
                Toast.makeText(AppSheetApplication.getInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
