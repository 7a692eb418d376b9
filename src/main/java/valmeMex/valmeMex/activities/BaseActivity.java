/*
 * Base for the app's activities that routes results to handlers keyed by request code. onCreate
 * calls initializeActivityResultHandlers once, and subclasses register their handlers there.
 * onActivityResult looks a handler up and leaves it registered, so one handler serves every result
 * with its code. A permission callback is stored only while its request is pending and is removed
 * when the answer arrives. The class also offers small helpers for error dialogs and the status
 * bar colour.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;

/**
 * Dispatches activity results and runtime permission answers to the handlers registered for
 * their request codes.
 */
public abstract class BaseActivity extends Activity {
    private final Map<Integer, ActivityResultHandler> activityResultHandlers = new HashMap<Integer, ActivityResultHandler>();
    private final Map<Integer, PermissionResultCallback> permissionResultCallbacks = new HashMap<Integer, PermissionResultCallback>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeActivityResultHandlers();
    }

    /**
     * Empty hook; subclasses override it to call addOnActivityResultHandler.
     */
    protected void initializeActivityResultHandlers() {
    }

    protected void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        // A second handler for the same request code replaces the first.
        activityResultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        // A result whose code has no handler is dropped without notice.
        if (handler != null) {
            handler.onActivityResult(resultCode, data);
        }
    }

    /**
     * Calls back at once when every permission is already granted, otherwise once the user has
     * answered the request.
     */
    protected void explicitlyRequestPermission(List<String> permissions, int requestCode, PermissionResultCallback callback) {
        List<String> missingPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.isEmpty()) {
            // The array has one slot per permission asked for, and its zeros equal
            // PERMISSION_GRANTED, so the callback sees every permission as granted. Example: two
            // granted permissions give {0, 0} and Success.
            callback.onPermissionResult(new int[permissions.size()], Status.Success);
            return;
        }

        // Only the missing permissions are requested, so the later grantResults cover those alone,
        // not the full list. A second request with the same code replaces the stored callback.
        permissionResultCallbacks.put(requestCode, callback);
        requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removed here, so each callback runs at most once per request.
        PermissionResultCallback callback = permissionResultCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }

        // An empty result array counts as not granted. Otherwise every entry must be granted: {0,
        // -1} gives failure and {0, 0} gives success.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        callback.onPermissionResult(grantResults, Status.fromBoolean(allGranted));
    }

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        // Subclasses may override this to change how every dialog from displayErrorDialog is
        // built.
        return new AlertDialog.Builder(context);
    }

    protected void displayErrorDialog(String title, String message, String okText) {
        // A null button listener means the button only closes the dialog.
        getAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, null)
                .show();
    }

    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }
}
