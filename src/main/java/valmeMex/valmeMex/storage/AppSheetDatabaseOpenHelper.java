/*
 * Creates and migrates the local SQLite database used by the storage classes. It holds asset
 * mappings, notification subscriptions, the per-template file cache and a single-row current URL
 * table. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version
 * is below DB_VERSION. Callers reach it through getWritableDatabase.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class AppSheetDatabaseOpenHelper  extends SQLiteOpenHelper {

    private static final String DB_NAME = "appsheet";
    /**
     * Raising this number is what makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 4;

    public AppSheetDatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))");

        db.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT COLLATE NOCASE, Url TEXT COLLATE NOCASE, MimeType text TEXT COLLATE NOCASE, FileName TEXT COLLATE NOCASE)");
        db.execSQL("CREATE INDEX TemplateNameIDX ON CachedFilesForTemplate (TemplateId)");

        db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
        // Seeds the single row that holds the current URL.
        db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");

        db.execSQL("DELETE FROM CachedFilesForTemplate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Long currentVersion = null;
        try {
            currentVersion = DatabaseUtils.longForQuery(db, "SELECT Version FROM SchemaVersion", null);
        } catch (Exception e) {}

        if (currentVersion == null) {
            if (oldVersion < newVersion)
                Logger.logDebug(String.format("upgrading from database version %s to version %s", oldVersion, newVersion));
        } else {

            // Steps run in order and each one raises currentVersion. A stored version of 1 runs
            // both steps and writes 3, while a stored 2 runs only the cache wipe.
            if (currentVersion < 2) {
                db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
                db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");
                currentVersion = 2L;
            }

            if (currentVersion < 3) {
                //delete the entire Cached Files storage
                db.execSQL("DELETE FROM CachedFilesForTemplate");
                // Removes each file in the offline cache folder, to match the emptied
                // CachedFilesForTemplate table.
                for (String file : new File(OfflineCache.getOfflineCachePath()).list()) {
                    Logger.logDebug("Deleting " + file);
                    new File(Util.combinePaths(OfflineCache.getOfflineCachePath(), file)).delete();
                }
                currentVersion = 3L;
            }

            // the version reached is stored, so that a later upgrade doesn't run these steps again
            db.execSQL("UPDATE SchemaVersion SET Version = ?", new Object[]{currentVersion});
        }
    }
}
