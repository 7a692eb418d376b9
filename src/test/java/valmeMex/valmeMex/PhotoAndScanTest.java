/*
 * Tests of taking, choosing and scanning from the page. Each flow starts with a bridge call. The
 * test then acts as the camera, gallery or scanner by handing a result back to the started intent,
 * and checks the callback script the activity runs. Callbacks are templates whose {0} becomes a
 * photo token or the scanned text. A returned token is later used both to fetch the image as a
 * base64 data URL scaled to the maximum resolution and to serve its bytes through the client's
 * jeenee_url path.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import valmeMex.valmeMex.activities.ScanActivity;

public class PhotoAndScanTest extends AppTestCase {
    /**
     * The device's media scanner, which Android asks when a camera intent carries a file Uri; it
     * hands the file's Uri back.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is taken as a file path, and its file Uri comes back under EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations are not used here and return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void deniedPermissionsShowTheErrorDialog() throws Exception {
        // takePhoto asks for storage and camera together, in that order.
        bridge("takePhoto", "photoTaken({0})");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, asked);
        // Storage granted but camera denied is enough to bring up the error dialog.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void takenPhotoIsStoredUnderATokenAndServed() throws Exception {
        // MediaScanner is registered under the MediaStore authority before the camera intent is
        // built.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Both permissions are granted up front, so takePhoto goes straight to the source dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        bridge("takePhoto", "photoTaken({0})");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take photo", shadowOf(dialog).getItems()[0].toString());
        // Item 0 takes a photo; item 1, used in the next test, picks one from the gallery.
        shadowOf(dialog).clickOnItem(0);

        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names the file the camera must write, and the test writes an 800x600
        // JPEG there itself.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries no data intent; the file written above is the photo.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // returnPhoto returns the token and runs the callback with the token quoted in place of
        // {0}.
        String token = (String) bridge("returnPhoto");
        assertEquals("photoTaken('" + token + "')", lastJs());

        // With a maximum of 200, the 800x600 photo comes back 200 pixels wide.
        bridge("setMaxImageResolution", "200");
        String base64 = (String) bridge("getBase64Photo", token);
        assertTrue(base64.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(base64.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        assertEquals(200, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // The jeenee_url path serves the stored file unchanged, not the scaled copy.
        WebResourceResponse response = client().shouldInterceptRequest(webView, "https://www.appsheet.com/jeenee_url?path=" + token);
        assertEquals("image/jpeg", response.getMimeType());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), IOUtils.toByteArray(response.getData()));
    }

    @Test
    public void chosenPhotoIsStoredUnderANewToken() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        bridge("takePhoto", "photoChosen({0})");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The gallery answers with a content Uri, which is stored under a new token just like a
        // taken photo.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        String token = (String) bridge("returnPhoto");
        assertEquals("photoChosen('" + token + "')", lastJs());
    }

    @Test
    public void scannedCodeRunsTheCallback() throws Exception {
        // scanCode opens ScanActivity, which in turn starts the SCAN intent.
        bridge("scanCode", "codeScanned('{0}')");
        Intent scan = nextStarted();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        // ScanActivity is built from the started intent, so it sees the same extras.
        ScanActivity scanActivity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        Intent scanner = shadowOf(scanActivity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // The scanner reports its text through SCAN_RESULT, after which ScanActivity finishes with
        // a result.
        shadowOf(scanActivity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertTrue(scanActivity.isFinishing());

        // ScanActivity's result code and intent are passed to the main activity, as the system
        // would pass them.
        shadowOf(activity).receiveResult(scan, shadowOf(scanActivity).getResultCode(), shadowOf(scanActivity).getResultIntent());
        assertEquals("codeScanned('4006381333931')", lastJs());

        // Giving callback and text extras directly shows the escaping: a single quote gets a
        // backslash and a backslash is doubled. This keeps the text inside the single-quoted
        // script string.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("callback", "codeScanned('{0}')").putExtra("text", "O'Brien \\ 1"));
        assertEquals("codeScanned('O\\'Brien \\\\ 1')", lastJs());
    }
}
