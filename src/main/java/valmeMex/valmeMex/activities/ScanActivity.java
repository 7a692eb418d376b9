/*
 * Forwards the scan to an external scanner through its SCAN intent. It then finishes with the
 * scanned text and the caller's callback extra, or with a cancelled result.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the scan to a barcode scanner app and returns its code as "text", with the "callback"
 * extra it was started with.
 */
public class ScanActivity extends Activity {
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT_EXTRA_KEY = "SCAN_RESULT";
    private static final int SCANNER_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start: after recreation the scanner is already running, and its result
        // still arrives here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(SCAN_ACTION), SCANNER_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, including a cancelled scan, gives RESULT_CANCELED with no extras.
        if (resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("text", data.getStringExtra(SCAN_RESULT_EXTRA_KEY));
            result.putExtra("callback", getIntent().getStringExtra("callback"));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }
}
