/*
 * Keeps a per-app-template offline cache of downloaded URLs, with rows in the
 * CachedFilesForTemplate table mirrored in two in-memory maps that share the same metadata
 * objects. setCachedFilesForAppTemplate diffs the requested URL list against the cache, deletes
 * dropped entries with their files, inserts new rows without a file name, and then downloads every
 * entry that still lacks one. Only one such request runs at a time: later ones wait in a queue and
 * start from the completion callback. The `locker` lock guards cache changes, and
 * `requestQueueLocker` guards the queue.
 */
package valmeMex.valmeMex.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class OfflineCache {
    /**
     * Template id to every metadata entry for that template; an entry with a null file name has
     * not been downloaded yet.
     */
    private Map<String, List<CachedFileMetadata>> cachedFileMetadataMap;
    /**
     * Keyed by getLookupKeyFromUrlAndTemplate; holds the same objects as cachedFileMetadataMap, so
     * setting a file name on one entry is seen through both maps.
     */
    private Map<String, CachedFileMetadata> cachedUrlMetadataMap;
    private MainActivity mainActivity;
    private final Object locker;
    private final Object requestQueueLocker;
    private CacheProgressListener cacheProgressListener;
    private CacheCompletedListener cacheCompletedListener;
    /**
     * Handle for the download batch in flight, used by cancelCurrentCaching; it is not reset when
     * a batch finishes on its own.
     */
    private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;
    private Queue<CacheRequest> requestQueue;
    /**
     * Shared by all instances and filled lazily by getOfflineCachePath; read it through that
     * method, not directly.
     */
    private static String offlineCachePath;
    private Date lastUpdate;

    public OfflineCache(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
        this.requestQueue = new LinkedList<>();
        this.cachedFileMetadataMap = Collections.synchronizedMap(new HashMap<String, List<CachedFileMetadata>>());
        this.cachedUrlMetadataMap = Collections.synchronizedMap(new HashMap<String, CachedFileMetadata>());
        this.locker = new Object();
        this.requestQueueLocker = new Object();
        // Loads the rows already in the database, so entries from earlier runs that still lack a
        // file are picked up by the next update.
        initializeInMemoryCachesFromDatabase();
    }

    private static void createCacheDirectoryIfNotExists() {
        if (!new File(offlineCachePath).exists()) {
            // mkdir creates only the last directory, so the files directory must already exist.
            new File(offlineCachePath).mkdir();
        }
    }

    public static String getOfflineCachePath() {
        if (offlineCachePath == null) {
            offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(), "/offline/");
            createCacheDirectoryIfNotExists();
        }

        return offlineCachePath;
    }

    private void initializeInMemoryCachesFromDatabase() {
        synchronized (locker) {
            AppSheetDatabaseOpenHelper dataLayer = new AppSheetDatabaseOpenHelper(this.mainActivity);
            SQLiteDatabase db = dataLayer.getReadableDatabase();
            // Rows come ordered by template, but the loop does not rely on it: it creates each
            // template's list the first time that template's id appears.
            Cursor cursor = db.rawQuery("Select * from CachedFilesForTemplate Order By TemplateId", new String[0]);
            while (cursor.moveToNext()) {
                String appTemplateId = cursor.getString(cursor.getColumnIndex("TemplateId"));
                if (!this.cachedFileMetadataMap.containsKey(appTemplateId)) {
                    this.cachedFileMetadataMap.put(appTemplateId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
                }
                CachedFileMetadata metadata = new CachedFileMetadata(cursor.getLong(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Url")), cursor.getString(cursor.getColumnIndex("MimeType")), cursor.getString(cursor.getColumnIndex("FileName")));
                this.cachedFileMetadataMap.get(appTemplateId).add(metadata);
                // Both maps get the same object for the row, which keeps them in step when the
                // download later sets its file name.
                this.cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appTemplateId, metadata.getUrl()), metadata);
            }
            cursor.close();
            db.close();
        }
    }

    private String getLookupKeyFromUrlAndTemplate(String appTemplateId, String url) {
        return appTemplateId + url;
    }

    private void deleteFileFromCache(String fileName) {
        try {
            // Relative names are resolved against the cache directory; absolute paths are deleted
            // as given.
            if (!Util.isAbsolutePath(fileName)) {
                fileName = getOfflineCachePath() + fileName;
            }
            new File(fileName).delete();
            Logger.logDebug("deleted file " + fileName + " from offline cache");
        } catch (Exception ex) {
            Logger.logDebugException("failed to delete file in offline cache", ex);
        }
    }

    private void updateFilesInCacheForTemplate(final String templateId, final Runnable callback) {
        synchronized (this.locker) {
            this.lastUpdate = new Date();
            // Entries whose file name is null are the ones still to be downloaded; entries that
            // already have a file are left alone.
            ArrayList<CachedFileMetadata> uncachedFiles = new ArrayList<>();
            if (!this.cachedFileMetadataMap.containsKey(templateId)) {
                this.cachedFileMetadataMap.put(templateId, new ArrayList<CachedFileMetadata>());
            }
            for (CachedFileMetadata metadata : this.cachedFileMetadataMap.get(templateId)) {
                if (metadata.getFileName() == null) {
                    uncachedFiles.add(metadata);
                }
            }
            List<FileDownloader.DownloadRequest> requests = new ArrayList<>();
            HashMap<String, CachedFileMetadata> urlToMetadataMap = new HashMap<>();
            for (CachedFileMetadata uncachedFile : uncachedFiles) {
                // Each download gets a fresh random name in the cache directory, so two URLs never
                // write to the same file.
                String newFileName = UUID.randomUUID().toString();
                String newFilePath = new File(Util.combinePaths(getOfflineCachePath(), newFileName)).getAbsolutePath();
                requests.add(new FileDownloader.DownloadRequest(uncachedFile.getUrl(), newFilePath));
                // Lets the progress callback, which only reports a URL, find the metadata entry to
                // update.
                urlToMetadataMap.put(uncachedFile.getUrl(), uncachedFile);
            }
            if (requests.size() == 0) {
                Logger.logDebug("no files to cache");
                if (this.cacheCompletedListener != null) {
                    this.cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.NoUpdate));
                }
                // With nothing to download, the callback runs at once on the calling thread, after
                // the listener has been told NoUpdate.
                callback.run();
            }
            else {
                Logger.logDebug("starting to cache files");
                final int totalFilesToCache = requests.size();
                final AtomicInteger filesCached = new AtomicInteger(0);
                this.currentCachingCancellation = FileDownloader.downloadMultipleFiles(requests, new FileDownloader.MultipleFileDownloadProgressListener() {
                    public void onProgress(FileDownloader.SingleFileDownloadResult singleFileDownloadResult) {
                        if (OfflineCache.this.cacheProgressListener != null) {
                            // getAndIncrement passes the count before this file is counted, so
                            // with 3 files the reports are 0, 1 and 2 of 3.
                            OfflineCache.this.cacheProgressListener.onProgress(new CachingProgressInfo(totalFilesToCache, filesCached.getAndIncrement()));
                        }
                        if (singleFileDownloadResult.getStatus() == Status.Success) {
                            Logger.logDebug("cached url: " + singleFileDownloadResult.getUrl());
                            // Records the new file name and MIME type both in the database and on
                            // the shared metadata object, so lookups start finding the file.
                            OfflineCache.this.updateCacheForDownloadedFile(urlToMetadataMap.get(singleFileDownloadResult.getUrl()), singleFileDownloadResult.getFileName(), singleFileDownloadResult.getMimeType());
                            return;
                        }
                        Logger.logDebug("did NOT cache url: " + singleFileDownloadResult.getUrl());
                    }
                }, new FileDownloader.MultipleFileDownloadFinishedListener() {
                    public void onFinished(FileDownloader.MultipleFileDownloadResult multipleFileDownloadResult) {
                        Logger.logDebug("finished caching offline content");
                        // The callback runs before the listener hears CacheChanged, so the next
                        // queued request has already been started when the listener is told.
                        callback.run();
                        if (OfflineCache.this.cacheCompletedListener != null) {
                            OfflineCache.this.cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.CacheChanged));
                        }
                    }
                });
            }
        }
    }

    private void updateCacheForDownloadedFile(CachedFileMetadata metadata, String newFileName, String newMimeType) {
        AppSheetDatabaseOpenHelper dataLayer = new AppSheetDatabaseOpenHelper(this.mainActivity);
        SQLiteDatabase db = dataLayer.getWritableDatabase();
        // The database row is updated before the in-memory entry; if the statement throws, the
        // entry keeps its null file name.
        SQLiteStatement statement = db.compileStatement("UPDATE CachedFilesForTemplate SET FileName = ?, MimeType = ? WHERE Id = ?");
        statement.bindAllArgsAsStrings(new String[]{newFileName, newMimeType, String.valueOf(metadata.getId())});
        statement.execute();
        db.close();
        metadata.setFileName(newFileName);
        metadata.setMimeType(newMimeType);
    }

    public boolean shouldCacheUrl(String url) {
        // Only tells whether the URL is registered for the current app; the file may not be
        // downloaded yet.
        return this.cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(this.mainActivity.getCurrentAppGuid(), url));
    }

    public synchronized void setCachedFilesForAppTemplate(final String appId, String[] urls, final Runnable callback) {
        // Only the first queued request is processed right away; later ones start when it finishes.
        synchronized (this.requestQueueLocker) {
            this.requestQueue.add(new CacheRequest(appId, urls, callback));
            if (this.requestQueue.size() > 1) {
                return;
            }
        }

        // Runs when this request's downloads finish: removes the request from the queue, queues
        // the waiting requests again in order, so that the first of them starts, then runs the
        // caller's callback. It takes this object's monitor before the queue lock, in the same
        // order as this method, so that it can't deadlock with a request that is arriving.
        Runnable wrappedCallback = new Runnable() {
            public void run() {
                synchronized (OfflineCache.this) {
                    synchronized (OfflineCache.this.requestQueueLocker) {
                        if (!OfflineCache.this.requestQueue.isEmpty()) {
                            OfflineCache.this.requestQueue.poll();
                            List<CacheRequest> waitingRequests = new ArrayList<>(OfflineCache.this.requestQueue);
                            OfflineCache.this.requestQueue.clear();
                            for (CacheRequest request : waitingRequests) {
                                // Monitors are reentrant, so this nested call can take both locks
                                // again; the first waiting request finds a queue of one and
                                // starts, and the others queue up behind it.
                                OfflineCache.this.setCachedFilesForAppTemplate(request.appId, request.urls, request.callback);
                            }
                            callback.run();
                        }
                    }
                }
            }
        };

        synchronized (this.locker) {
            List<String> nonEmptyStrings = new ArrayList<>();
            for (String s : urls) {
                // Drops blank entries: an empty string or one made only of whitespace, such as "
                // ", matches the pattern and is skipped.
                if (!s.matches("^\\s*$")) {
                    nonEmptyStrings.add(s);
                }
            }
            urls = Util.unique(nonEmptyStrings.toArray(new String[nonEmptyStrings.size()]));

            List<CachedFileMetadata> deletionList;
            // Starts by treating every cached entry for the app as a candidate for deletion; each
            // URL that is requested again is taken off that list below.
            if (this.cachedFileMetadataMap.containsKey(appId)) {
                deletionList = new ArrayList<>(this.cachedFileMetadataMap.get(appId));
            } else {
                deletionList = new ArrayList<>();
            }

            List<String> newCacheList = new ArrayList<>();

            // Example: cached {a, b} and requested {b, c} leave a to delete and c to add, while b
            // keeps its row and file.
            for (String url : urls) {
                if (this.cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(appId, url))) {
                    deletionList.remove(this.cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appId, url)));
                } else {
                    newCacheList.add(url);
                }
            }

            for (int i = 0; i < deletionList.size(); i++) {
                removeCachedItem(appId, deletionList.get(i));
            }

            for (String urlToCache : newCacheList) {
                addCachedItem(appId, urlToCache);
            }

            // Downloads whatever still lacks a file, including entries left over from earlier
            // interrupted runs, not only the URLs just added.
            updateFilesInCacheForTemplate(appId, wrappedCallback);
        }
    }

    public boolean containsCachedDataForUrl(String url) {
        String key = getLookupKeyFromUrlAndTemplate(this.mainActivity.getCurrentAppLongName(), url);
        if (this.cachedUrlMetadataMap.containsKey(key)) {
            CachedFileMetadata metadata = this.cachedUrlMetadataMap.get(key);
            // Needs both a recorded file name and a file that still exists on disk; a known URL
            // whose download is pending or whose file is gone counts as not cached.
            if (!Util.isNullOrEmpty(metadata.getFileName()) && new File(metadata.getFileName()).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the key up again only after containsCachedDataForUrl has confirmed that the file
     * exists, so the result is null unless the file is on disk.
     */
    public @Nullable CachedFileMetadata getCachedDataForUrl(String url) {
        return containsCachedDataForUrl(url) ? this.cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(this.mainActivity.getCurrentAppLongName(), url)) : null;
    }

    public void setCacheCompletedListener(CacheCompletedListener listener) {
        this.cacheCompletedListener = listener;
    }

    public void setCacheProgressListener(CacheProgressListener listener) {
        this.cacheProgressListener = listener;
    }

    public void clearCacheCompletedListener() {
        this.cacheCompletedListener = null;
    }

    public void clearCacheProgressListener() {
        this.cacheProgressListener = null;
    }

    public void clearCache() {
        // Stops the batch in flight and drops the waiting requests before the entries and files
        // are removed.
        cancelCurrentCaching();
        synchronized (this.locker) {
            // Removal empties each template's list but never removes keys from the outer map, so
            // iterating its key set here is not disturbed.
            for (String key : this.cachedFileMetadataMap.keySet()) {
                removeAllCachedItemsForAppTemplate(key);
            }
        }
    }

    private void removeAllCachedItemsForAppTemplate(String appTemplateId) {
        List<CachedFileMetadata> cachedItems = this.cachedFileMetadataMap.get(appTemplateId);
        if (cachedItems != null) {
            SQLiteDatabase db = getWriteableDb();
            // Always takes index 0 because removeCachedItem removes the entry from this same list;
            // iterating the list while removing would fail. A single connection is shared by all
            // the deletes.
            while (!cachedItems.isEmpty()) {
                removeCachedItem(appTemplateId, cachedItems.get(0), db);
            }
            db.close();
        }
    }

    private SQLiteDatabase getWriteableDb() {
        return new AppSheetDatabaseOpenHelper(this.mainActivity).getWritableDatabase();
    }

    private void removeCachedItem(String appTemplateId, CachedFileMetadata metadata) {
        SQLiteDatabase db = getWriteableDb();
        removeCachedItem(appTemplateId, metadata, db);
        db.close();
    }

    /**
     * Removes the entry from both maps, deletes its row, then deletes its file if one was
     * downloaded; the caller owns and closes the connection.
     */
    private void removeCachedItem(String appTemplateId, CachedFileMetadata metadata, SQLiteDatabase writeableDb) {
        this.cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(appTemplateId, metadata.getUrl()));
        this.cachedFileMetadataMap.get(appTemplateId).remove(metadata);
        SQLiteStatement delete = writeableDb.compileStatement("DELETE FROM CachedFilesForTemplate WHERE ID = ?");
        delete.bindString(1, String.valueOf(metadata.getId()));
        delete.execute();
        if (!Util.isNullOrEmpty(metadata.getFileName())) {
            deleteFileFromCache(metadata.getFileName());
        }
    }

    private void addCachedItem(String appTemplateId, String urlToCache) {
        SQLiteDatabase db = getWriteableDb();
        SQLiteStatement add = db.compileStatement("INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)");
        add.bindAllArgsAsStrings(new String[]{appTemplateId, urlToCache});
        add.execute();
        // The function returns the same value on every table row, and simpleQueryForLong reads the
        // first; it must run on this connection before it is closed to get the id just inserted.
        SQLiteStatement getLastRow = db.compileStatement("SELECT last_insert_rowid() FROM CachedFilesForTemplate");
        long newId = getLastRow.simpleQueryForLong();

        // Starts with no MIME type and no file name, which marks the entry for download by
        // updateFilesInCacheForTemplate.
        CachedFileMetadata newMetadata = new CachedFileMetadata(newId, urlToCache, null, null);
        if (!this.cachedFileMetadataMap.containsKey(appTemplateId)) {
            this.cachedFileMetadataMap.put(appTemplateId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
        }
        this.cachedFileMetadataMap.get(appTemplateId).add(newMetadata);
        this.cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appTemplateId, urlToCache), newMetadata);
        db.close();
    }

    private void cancelCurrentCaching() {
        if (this.currentCachingCancellation != null) {
            // Nulling the handle keeps a second call from cancelling the same batch again.
            this.currentCachingCancellation.cancel();
            this.currentCachingCancellation = null;
        }
        synchronized (this.requestQueueLocker) {
            this.requestQueue.clear();
        }
    }

    public interface CacheProgressListener {
        void onProgress(CachingProgressInfo cachingProgressInfo);
    }

    public interface CacheCompletedListener {
        void onCachingComplete(CachingCompletionInfo cachingCompletionInfo);
    }

    private static class CacheRequest {
        /**
         * Held until the request is taken from the queue and passed to
         * setCachedFilesForAppTemplate again.
         */
        private String[] urls;
        private Runnable callback;
        private String appId;

        public CacheRequest(String appId, String[] urls, Runnable callback) {
            this.appId = appId;
            this.urls = urls;
            this.callback = callback;
        }
    }

    public static class CachedFileMetadata {
        private long id;
        private String url;
        private @Nullable String mimeType;
        /**
         * Null until the download succeeds; after that, the name or path reported by the
         * downloader.
         */
        private @Nullable String fileName;

        public CachedFileMetadata(long id, String url, @Nullable String mimeType, @Nullable String fileName) {
            this.id = id;
            this.url = url;
            this.mimeType = mimeType;
            this.fileName = fileName;
        }

        public long getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public @Nullable String getMimeType() {
            return mimeType;
        }

        public @Nullable String getFileName() {
            return fileName;
        }

        public void setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
        }

        public void setFileName(@Nullable String fileName) {
            this.fileName = fileName;
        }
    }
}
