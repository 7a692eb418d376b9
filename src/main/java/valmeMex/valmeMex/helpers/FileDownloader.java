/*
 * Downloads HTTP resources to local files with OkHttp, one at a time or as a batch on a shared
 * pool of five threads. downloadFileSync makes the request with up to three attempts. downloadSync
 * checks the HTTP status, copies the body to the target path, and turns every failure into a
 * failure result instead of an exception. A network interceptor wraps each response body in
 * ProgressResponseBody, so bytes counted while the body is copied reach the caller's progress
 * listener. downloadMultipleFiles queues one task per request. The tasks share an iterator, a
 * result list and a cancellation flag, and the last task to finish reports all results.
 */
package valmeMex.valmeMex.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

import valmeMex.valmeMex.generic.Status;

public class FileDownloader {
    private static final String ContentTypeHeaderName = "Content-Type";
    /**
     * Used for both the connect timeout and the read timeout of every client built by
     * newOkHttpClientWithProgress.
     */
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 2000;

    private static final int DOWNLOADER_THREAD_COUNT = 5;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static LinkedBlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Static, so every downloadMultipleFiles call shares these five threads. Core and maximum
     * sizes are equal, so the pool stays at five threads and the unbounded queue holds any further
     * tasks until a thread is free.
     */
    private static ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(DOWNLOADER_THREAD_COUNT, DOWNLOADER_THREAD_COUNT, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, downloadQueue);

    private FileDownloader() {
    }

    /**
     * Returns immediately. Each call starts its own thread rather than using the pool, runs
     * downloadSync on it, and calls finishedListener on that thread with the result, whether it
     * succeeded or failed.
     */
    public static void download(final String url, final String path, final SingleFileDownloadProgressListener progressListener, final SingleDownloadFinishedListener finishedListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishedListener.onFinished(downloadSync(url, path, progressListener));
            }
        }).start();
    }

    private static final int STATIC_DOWNLOAD_RETRIES = 3;

    @Nullable
    public static Response downloadFileSync(String url, SingleFileDownloadProgressListener progressListener) throws Exception {
        OkHttpClient client = newOkHttpClientWithProgress(progressListener);
        Request request = new Request.Builder().url(url).build();

        for (int i = 0; i < STATIC_DOWNLOAD_RETRIES; i++) {
            try {
                // The first response obtained is returned whatever its HTTP status. Checking the
                // status is left to the caller, as downloadSync does.
                return client.newCall(request).execute();
            } catch (Exception e) {
                Logger.logDebug("failed to download url " + url + ", retrying (" + (STATIC_DOWNLOAD_RETRIES - i) + " tries left)");
            }
        }

        // Reached only after all three attempts threw.
        throw new Exception("ran out of retries downloading from url: " + url);
    }

    /**
     * Never throws for network or file errors. Each failure is logged and returned as
     * newFailureResult(url), so callers check getStatus rather than catching.
     */
    public static SingleFileDownloadResult downloadSync(String url, String path, SingleFileDownloadProgressListener progressListener) {
        Response response;

        try {
            response = downloadFileSync(url, progressListener);
        } catch (IOException e) {
            Logger.logDebugException("failed to download file from url due to exception: " + url, e);
            return SingleFileDownloadResult.newFailureResult(url);
        } catch (Exception e) {
            Logger.logDebug("failed to download file from url: " + url);
            return SingleFileDownloadResult.newFailureResult(url);
        }

        FileOutputStream outputStream = null;
        try {
            // An HTTP error status is a failure, so an error page is never written out as the file.
            if (!response.isSuccessful()) {
                Logger.logDebug("failed to download file from url: " + url + ", status " + response.code());
                return SingleFileDownloadResult.newFailureResult(url);
            }
            // Opened without append, so an existing file at path is replaced.
            outputStream = new FileOutputStream(path);
            // Reading the body here drives ProgressResponseBody, so progressListener fires during
            // this copy, on the calling thread.
            IOUtils.copy(response.body().byteStream(), outputStream);
        } catch (IOException e) {
            Logger.logDebugException("failed to write pdf to output file", e);
            return SingleFileDownloadResult.newFailureResult(url);
        } finally {
            // Runs on every exit from the try, including the early return for a bad status. At
            // that point outputStream is still null, which closeQuietly accepts.
            IOUtils.closeQuietly(outputStream);
            response.close();
        }

        // The MIME type comes from the Content-Type header and is null if the header is absent.
        // The size is the length the server declared, which OkHttp reports as -1 when it is
        // unknown, not the number of bytes written.
        return new SingleFileDownloadResult(
            Status.Success,
            response.header(ContentTypeHeaderName),
            url,
            path,
            response.body().contentLength()
        );
    }

    /**
     * Shared with every task of one downloadMultipleFiles batch. Both isCancelled and its reads in
     * the tasks are guarded by locker.
     */
    public static class MultipleFileDownloadCancellation {
        private boolean isCancelled = false;
        private final Object locker = new Object();

        /**
         * A second call throws IllegalStateException, so callers must cancel a batch only once.
         */
        public void cancel() {
            synchronized (locker) {
                if (isCancelled) {
                    throw new IllegalStateException("already cancelled");
                }
                isCancelled = true;
            }
        }
    }

    /**
     * Returns at once with a handle for cancelling the batch. Cancellation is checked only when a
     * task starts, so downloads already running still finish and report progress. A skipped task
     * adds no result, so the finished listener is not called for a cancelled batch. It is also not
     * called for an empty collection, since no task is queued.
     */
    public static MultipleFileDownloadCancellation downloadMultipleFiles(final Collection<DownloadRequest> downloadRequests, final MultipleFileDownloadProgressListener progressListener, final MultipleFileDownloadFinishedListener finishedListener) {
        final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();

        final ArrayList<SingleFileDownloadResult> results = new ArrayList<SingleFileDownloadResult>();
        final Iterator<DownloadRequest> iterator = downloadRequests.iterator();
        final Object collectionLocker = new Object();

        // Captured once. The loop queues exactly this many tasks, and the finish check compares
        // against it, so the collection must not change size while the batch runs.
        final int size = downloadRequests.size();

        for (int i = 0; i < size; i++) {
            Logger.logDebug("adding task to download url index: " + i);
            downloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (cancellation.locker) {
                        if (cancellation.isCancelled) {
                            Logger.logDebug("offline caching cancelled");
                            return;
                        }
                    }

                    DownloadRequest request;
                    synchronized (collectionLocker) {
                        // Tasks take requests in the order they start, not by loop index. Each of
                        // the size tasks consumes one element, so the iterator is never advanced
                        // past its end. The lock keeps the shared iterator from being advanced by
                        // two tasks at once.
                        request = iterator.next();
                    }

                    // Per-file byte progress is discarded. Batch callers see progress only as one
                    // completed result per file.
                    SingleFileDownloadResult result = downloadSync(request.url, request.pathToStoreFile, new SingleFileDownloadProgressListener() {
                        @Override
                        public void onProgress(SingleFileDownloadProgress singleFileDownloadProgress) {
                        }
                    });

                    // Called on a pool thread outside any lock, so up to five calls can run at
                    // once and the listener must be thread-safe.
                    progressListener.onProgress(result);

                    synchronized (collectionLocker) {
                        results.add(result);
                        // tasks finish in any order, so report once every result is in
                        if (results.size() == size) {
                            // Called on whichever pool thread finishes last, while it still holds
                            // collectionLocker. The list is in completion order, not request
                            // order.
                            finishedListener.onFinished(new MultipleFileDownloadResult(results));
                        }
                    }
                }
            });
        }

        return cancellation;
    }

    /**
     * Gets an okhttp client that has a progress interceptor registered
     */
    private static OkHttpClient newOkHttpClientWithProgress(final SingleFileDownloadProgressListener listener) {
        // The interceptor is a network interceptor, so it wraps the body of each response that
        // comes from the network before the caller reads it.
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                                    @Override
                                    public void update(long bytesRead, long contentLength, boolean done) {
                                        // The done flag is dropped. The content length may be -1
                                        // when the server does not declare one, which
                                        // getPercentage handles with its estimate branch.
                                        listener.onProgress(new SingleFileDownloadProgress(
                                            bytesRead,
                                            contentLength
                                        ));
                                    }
                                }))
                                .build();
                    }
                }).connectTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Holds one batch entry: the URL to fetch and the local path that downloadSync writes it to.
     */
    public static class DownloadRequest {
        private String url;
        private String pathToStoreFile;

        public DownloadRequest(String url, String pathToStoreFile) {
            this.url = url;
            this.pathToStoreFile = pathToStoreFile;
        }

        public String getUrl() {
            return url;
        }

        public String getPathToStoreFile() {
            return pathToStoreFile;
        }
    }

    /**
     * A snapshot of one file's progress. totalSize is the declared length, or negative when it is
     * unknown.
     */
    public static class SingleFileDownloadProgress {
        private long downloaded;
        private long totalSize;

        public SingleFileDownloadProgress(long downloaded, long totalSize) {
            this.downloaded = downloaded;
            this.totalSize = totalSize;
        }

        public long getDownloaded() {
            return downloaded;
        }

        public long getTotalSize() {
            return totalSize;
        }

        /**
         * With a known total, the value is rounded from the ratio. For example, 512 of 2048 bytes
         * gives 25.
         */
        public int getPercentage() {
            if (totalSize < 0) {
                // total size unknown, estimate from the bytes downloaded so far
                long estimatedSize = 1024;
                // The result is clamped to 1..100, e.g. 4096 bytes downloaded gives 75.
                return (int)Math.min(Math.max((1 - (1 / (double)downloaded) * estimatedSize) * 100, 1), 100);
            }
            else {
                return (int) Math.round(((double) downloaded / totalSize) * 100);
            }
        }
    }

    /**
     * Wraps the list filled by the batch tasks. The list is passed in directly, so the getter
     * returns that same list.
     */
    public static class MultipleFileDownloadResult {
        private ArrayList<SingleFileDownloadResult> singleFileDownloadResults;

        public MultipleFileDownloadResult(ArrayList<SingleFileDownloadResult> singleFileDownloadResults) {
            this.singleFileDownloadResults = singleFileDownloadResults;
        }

        public ArrayList<SingleFileDownloadResult> getSingleFileDownloadResults() {
            return singleFileDownloadResults;
        }
    }

    /**
     * fileName holds the local path the file was written to, not only a name.
     */
    public static class SingleFileDownloadResult {
        private Status status;
        private String mimeType;
        private String url;
        private String fileName;
        private long size;

        public SingleFileDownloadResult(Status status, String mimeType, String url, String fileName, long size) {
            this.status = status;
            this.mimeType = mimeType;
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        /**
         * A failure carries only the URL. The MIME type and path are null and the size is 0.
         */
        public static SingleFileDownloadResult newFailureResult(String url) {
            return new SingleFileDownloadResult(Status.Failure, null, url, null, 0);
        }

        public Status getStatus() {
            return status;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Listens for files that have finished downloading
     */
    public interface MultipleFileDownloadFinishedListener {
        void onFinished(MultipleFileDownloadResult multipleFileDownloadResult);
    }

    /**
     * Listens for files that have finished downloading
     */
    public interface MultipleFileDownloadProgressListener {
        void onProgress(SingleFileDownloadResult singleFileDownloadResult);
    }

    /**
     * Listens for the progress of a single file
     */
    public interface SingleFileDownloadProgressListener {
        void onProgress(SingleFileDownloadProgress singleFileDownloadProgress);
    }

    /**
     * Listens for when a file has finished downloading
     */
    public interface SingleDownloadFinishedListener {
        void onFinished(SingleFileDownloadResult singleFileDownloadResult);
    }

    private interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body, and counts bytes as the caller consumes the
     * source.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            // Created once and then reused, so repeated source() calls share one stream and one
            // byte counter instead of restarting the count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total for this body only. Each response gets its own counter.
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called after every read, including the final one that returns -1. That call
                    // repeats the last total with done set to true.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
