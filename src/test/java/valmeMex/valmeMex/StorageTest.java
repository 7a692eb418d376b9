/*
 * Tests of the app's SQLite storage: notification subscriptions kept per gallery, and how
 * AppSheetDatabaseOpenHelper creates a new database or upgrades an old one. The upgrade tests
 * build a version 3 database by hand, with or without a SchemaVersion table. They then open it
 * through the helper, so the upgrade runs on getWritableDatabase.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.NotificationSubscriptionStore;
import valmeMex.valmeMex.storage.OfflineCache;

public class StorageTest extends AppTestCase {
    @Test
    public void setCurrentAppGuidSubscribesForNotifications() throws Exception {
        // Setting the current guid also subscribes it under the default_app_gallery set.
        bridge("setCurrentAppGuid", "guid-1");
        assertEquals("guid-1", activity.getCurrentAppGuid());
        assertArrayEquals(new String[]{"guid-1"}, new NotificationSubscriptionStore(activity).getNotificationSubscriptions("default_app_gallery"));
    }

    @Test
    public void subscriptionsFollowTheRequestedSet() {
        NotificationSubscriptionStore store = new NotificationSubscriptionStore(activity);
        // The starting state: a and b are requested, and b is also subscribed.
        store.updateSubscriptionsInDatabase("gallery", Arrays.asList("a", "b"));
        store.subscribeForNotifications("b");

        // Moving the set to b and c gives the difference: c is new, a is dropped, and b, which is
        // in both sets, appears in neither list.
        NotificationSubscriptionStore.SubscriptionDelta delta = store.updateSubscriptionsInDatabase("gallery", Arrays.asList("b", "c"));
        assertEquals(Arrays.asList("c"), delta.getToSubscribeTo());
        assertEquals(Arrays.asList("a"), delta.getToUnsubscribeFrom());
        assertArrayEquals(new String[]{"b", "c"}, store.getNotificationSubscriptions("gallery"));
        // Across all galleries only b and c remain; a is gone.
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(store.getAllNotificationSubscriptions()));
    }

    /**
     * Builds a version 3 database holding one cached-file row. withSchemaVersion also adds a
     * SchemaVersion table set to 1 and an old file in the cache folder, so the cleanup done by the
     * upgrade can be seen. The upgrade runs when the helper opens the database.
     */
    private SQLiteDatabase versionThreeDatabase(boolean withSchemaVersion) throws Exception {
        // The database is deleted first, so no earlier schema is left.
        activity.deleteDatabase("appsheet");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("appsheet"), null);
        db.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT, Url TEXT, MimeType TEXT, FileName TEXT)");
        db.execSQL("INSERT INTO CachedFilesForTemplate (TemplateId, Url) VALUES (?, ?)", new Object[]{"tmpl", "https://www.appsheet.com/app.js"});
        if (withSchemaVersion) {
            db.execSQL("CREATE TABLE SchemaVersion (Version INTEGER)");
            db.execSQL("INSERT INTO SchemaVersion (Version) VALUES (?)", new Object[]{1});
            assertTrue(new File(OfflineCache.getOfflineCachePath(), "old-file").createNewFile());
        }
        db.setVersion(3);
        db.close();
        return new AppSheetDatabaseOpenHelper(activity).getWritableDatabase();
    }

    @Test
    public void upgradeFollowsTheSchemaVersionTable() throws Exception {
        // With SchemaVersion present, the upgrade adds CurrentUrl with one row, empties the
        // cached-file table and folder, and sets version 4.
        SQLiteDatabase db = versionThreeDatabase(true);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "CurrentUrl"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "CachedFilesForTemplate"));
        assertEquals(0, new File(OfflineCache.getOfflineCachePath()).list().length);
        assertEquals(4, db.getVersion());
        // The version is forced back to 3 and the database reopened, so the upgrade runs again;
        // afterwards SchemaVersion holds 3.
        db.setVersion(3);
        db.close();
        db = new AppSheetDatabaseOpenHelper(activity).getWritableDatabase();
        assertEquals(3, DatabaseUtils.longForQuery(db, "SELECT Version FROM SchemaVersion", null));

        // Without SchemaVersion, the cached row is kept and no CurrentUrl table is created.
        db = versionThreeDatabase(false);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "CachedFilesForTemplate"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[]{"CurrentUrl"}));
    }

    @Test
    public void newDatabaseHasTheWholeSchema() {
        // A fresh database gets every table, all empty except CurrentUrl, which starts with one
        // row.
        activity.deleteDatabase("appsheet");
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(activity).getWritableDatabase();
        for (String table : new String[]{"assetmapping", "AppsSubscribedForNotifications", "CachedFilesForTemplate"}) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table));
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "CurrentUrl"));
    }
}
