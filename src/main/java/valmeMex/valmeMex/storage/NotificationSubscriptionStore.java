/*
 * Keeps, per gallery, the list of app ids subscribed to notifications in the
 * AppsSubscribedForNotifications table. updateSubscriptionsInDatabase reads a gallery's current
 * rows, inserts the requested ids that are missing and deletes the stored ids no longer requested.
 * It returns both lists as a SubscriptionDelta. Each read or write opens its own helper and
 * database and closes both before returning, so no connection is held between calls.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import valmeMex.valmeMex.util.Util;

/**
 * Class for storing the subscriptions to the apps for notifications
 */
public class NotificationSubscriptionStore {

    private static final String DEFAULT_APP_GALLERY_NAME = "default_app_gallery";

    Context context;

    public NotificationSubscriptionStore(Context context) {
        this.context = context;
    }

    public SubscriptionDelta updateSubscriptionsInDatabase(String galleryApp, final Collection<String> requestedSubscriptions) {

        // A fixed snapshot taken before any write, so the lazy filters below give the same result
        // when iterated again after the inserts and deletes.
        final List<String> currentSubscriptions = Arrays.asList(this.getNotificationSubscriptions(galleryApp));
        Iterable<String> toAdd = Iterables.filter(requestedSubscriptions, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                return !currentSubscriptions.contains(input);
            }
        });

        Iterable<String> toRemove = Iterables.filter(currentSubscriptions, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                return !requestedSubscriptions.contains(input);
            }
        });

        // Example: stored [a, b] and requested [b, c] insert c, delete a and return a delta of [c]
        // and [a]. A value listed twice in requestedSubscriptions is inserted once for each
        // listing.
        for (String app : toAdd) {
            this.subscribeForNotifications(galleryApp, app);
        }

        for (String app : toRemove) {
            this.unsubscribeForNotifications(galleryApp, app);
        }

        // Lists.newArrayList walks the filtered views a second time to copy them into the returned
        // delta.
        return new SubscriptionDelta(Lists.newArrayList(toAdd), Lists.newArrayList(toRemove));
    }

    public String[] getAllNotificationSubscriptions() {
        ArrayList<String> ret = new ArrayList<String>();
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Reads the rows of every gallery, so an app subscribed under several galleries appears
        // more than once before Util.unique.
        Cursor c = db.rawQuery("select (subscribedAppId) from AppsSubscribedForNotifications where 1=1", new String[]{});
        while (c.moveToNext()) {
            ret.add(c.getString(0));
        }
        c.close();
        db.close();
        helper.close();
        String[] arr = new String[ret.size()];
        ret.toArray(arr);
        return Util.unique(arr);
    }

    public String[] getNotificationSubscriptions(String galleryAppId) {
        ArrayList<String> ret = new ArrayList<String>();
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        // Opening the database here runs the helper's onCreate or onUpgrade when needed.
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.rawQuery("select (subscribedAppId) from AppsSubscribedForNotifications where galleryId = ?", new String[]{galleryAppId});
        while (c.moveToNext()) {
            ret.add(c.getString(0));
        }
        c.close();
        db.close();
        helper.close();
        String[] arr = new String[ret.size()];
        ret.toArray(arr);
        return arr;
    }

    public void subscribeForNotifications(String appGuid) {
        // Subscriptions made without a gallery are filed under DEFAULT_APP_GALLERY_NAME.
        this.subscribeForNotifications(DEFAULT_APP_GALLERY_NAME, appGuid);
    }

    private void subscribeForNotifications(String galleryAppId, String appId) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // This insert enforces no uniqueness on the gallery and app pair, so a repeated call adds
        // another row.
        SQLiteStatement stmt = db.compileStatement("insert into AppsSubscribedForNotifications (galleryId, subscribedAppId) values (?, ?)");
        stmt.bindAllArgsAsStrings(new String[]{galleryAppId, appId});
        stmt.execute();
        stmt.close();
        db.close();
        helper.close();
    }

    private void unsubscribeForNotifications(String galleryAppId, String appId) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row for the pair, including any duplicates.
        SQLiteStatement stmt = db.compileStatement("delete from AppsSubscribedForNotifications where galleryId = ? and subscribedAppId = ?");
        stmt.bindAllArgsAsStrings(new String[] {galleryAppId, appId});
        stmt.execute();
        stmt.close();
        db.close();
        helper.close();
    }

    /**
     * Inner class, so it needs an enclosing store instance; updateSubscriptionsInDatabase creates
     * it here.
     */
    public class SubscriptionDelta {
        public SubscriptionDelta(Collection<String> toSubscribeTo, Collection<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        private Collection<String> toSubscribeTo;
        private Collection<String> toUnsubscribeFrom;

        public Collection<String> getToSubscribeTo() {
            return toSubscribeTo;
        }

        public Collection<String> getToUnsubscribeFrom() {
            return toUnsubscribeFrom;
        }
    }
}
