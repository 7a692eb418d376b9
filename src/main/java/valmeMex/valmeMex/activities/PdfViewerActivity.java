/*
 * Has no screen of its own. onCreate starts a download of the URL from the intent, and the finish
 * listener switches back to the UI thread. showPdf then either opens the file in a viewer or shows
 * a toast, and in both cases finishes the activity. The file is saved in the cache folder under
 * the URL's last path segment. CachedContentProvider must allow that path before a viewer can read
 * it.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.storage.CachedContentProvider;

/**
 * Downloads the PDF of the "pdf_url" extra into the cache folder and hands it to a PDF viewer
 * through CachedContentProvider.
 */
public class PdfViewerActivity extends Activity {
    private static final String PDF_URL_EXTRA_KEY = "pdf_url";
    private static final String CACHED_CONTENT_AUTHORITY = "valmeMex.valmeMex.cachedcontent";
    private static final String PDF_MIME_TYPE = "application/pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(PDF_URL_EXTRA_KEY);
        String path = new File(getCacheDir(), Uri.parse(url).getLastPathSegment()).getAbsolutePath();

        FileDownloader.download(url, path, new FileDownloader.SingleFileDownloadProgressListener() {
            @Override
            public void onProgress(FileDownloader.SingleFileDownloadProgress singleFileDownloadProgress) {
            }
        }, new FileDownloader.SingleDownloadFinishedListener() {
            @Override
            public void onFinished(final FileDownloader.SingleFileDownloadResult result) {
                // The listener may run off the main thread, so the viewer is started, and the
                // activity finished, through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPdf(result);
                    }
                });
            }
        });
    }

    private void showPdf(FileDownloader.SingleFileDownloadResult result) {
        if (result.getStatus() == Status.Success) {
            // Must run before the viewer starts, so the provider accepts the viewer's request for
            // this path.
            CachedContentProvider.allowFile(result.getFileName());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The absolute file name goes straight after the authority, so the URI path is the
            // file's path on disk: the authority, then the cache folder path, then /report.pdf.
            intent.setDataAndType(Uri.parse("content://" + CACHED_CONTENT_AUTHORITY + result.getFileName()), PDF_MIME_TYPE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            Toaster.displayToast("Failed to download pdf");
        }

        finish();
    }
}
