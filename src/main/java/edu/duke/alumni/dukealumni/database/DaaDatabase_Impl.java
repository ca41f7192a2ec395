/*
 * Builds the Room database that holds the signed-in user. createOpenHelper creates the user_data
 * table and Room's master table when the file is first made, hands the open connection to the base
 * class in onOpen, and accepts any existing schema without checks. The invalidation tracker
 * watches user_data alone. userDao hands out one UserDao_Impl per database, made on first use, and
 * clearAllTables empties user_data in a transaction off the main thread.
 */
package edu.duke.alumni.dukealumni.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Written as Room would generate it (Room.databaseBuilder finds it by name). Table user_data has
 * exactly the columns that UserDao_Impl reads and writes.
 */
public final class DaaDatabase_Impl extends DaaDatabase {
    private static final String IDENTITY_HASH = "daa-user-data-v2";
    private volatile UserDao _userDao;

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // events_filter is NOT NULL, so every inserted row must carry a value for it; all
                // other columns except id are nullable.
                db.execSQL("CREATE TABLE IF NOT EXISTS `user_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "`device_id` TEXT, `entityId` TEXT, `affiliations` TEXT, `group_ids` TEXT, `displayName` TEXT, "
                        + "`location` TEXT, `industry` TEXT, `title` TEXT, `company` TEXT, `show_rec_bal` TEXT, "
                        + "`rec_balance` TEXT, `rec_exp` TEXT, `token` TEXT, `image_path` TEXT, "
                        + "`events_filter` INTEGER NOT NULL, `location_opt_in` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores IDENTITY_HASH, which RoomOpenHelper compares with the expected hash on
                // later opens.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `user_data`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // Gives the base class the open connection and starts tracking user_data changes
                // on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                // Always valid, so an existing user_data table with different columns is opened as
                // it is.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        // The same hash is passed as both the identity hash and the legacy hash.
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH);
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No views and no shadow tables; only user_data is tracked.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "user_data");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, so callers must run this on a background thread such as the
        // disk executor.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `user_data`");
            setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, for example when the delete throws, endTransaction
            // rolls the delete back.
            endTransaction();
        }
    }

    @Override
    public UserDao userDao() {
        // Double-checked with a volatile field, so concurrent first calls still share one
        // instance.
        if (_userDao == null) {
            synchronized (this) {
                if (_userDao == null) {
                    _userDao = new UserDao_Impl(this);
                }
            }
        }
        return _userDao;
    }
}
