/*
 * Checks the app's Room database file "Daa" through the DAO passed into AppHost.db. One test
 * inserts a user row, updates it, and reads back fields of each kind. The other test writes a
 * version 1 file by hand before the app starts, then checks that the old row survives and that the
 * newer location opt-in can be set.
 */
package edu.duke.alumni.dukealumni

import android.database.sqlite.SQLiteDatabase
import edu.duke.alumni.dukealumni.database.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 16: the Room database "Daa", version 2, table user_data, migration 1 to 2. */
@RunWith(RobolectricTestRunner::class)
class DaaDatabaseTest {
    @Test
    fun userRowIsAddedUpdatedAndReadBack() {
        AppHost()
        val user = AppHost.db {
            // A fresh database holds no user, so the getter returns null before the first insert.
            assertNull(it.user)
            it.addUser(User(1, "dev", "", "", "", "", "", "", "", "", "", "", "show", "", -1, "deny"))
            it.saveUserToken("tok", 1)
            // The null balance is read back as null, and the events filter of -1 from addUser
            // survives because updateUserData does not touch it.
            it.updateUserData(1, "1000001", "Alum", "10,20", "Avery", "Durham, NC", "Tech", "Engineer", "Co", null, "06/30/2030", "show", "allow")
            it.user!!
        }
        assertEquals(1, user.id)
        assertEquals("dev", user.strDeviceId)
        assertEquals("tok", user.strUsrToken)
        assertEquals("10,20", user.strGroupIds)
        assertEquals(null, user.strRecBalance)
        assertEquals("06/30/2030", user.strRecExp)
        assertEquals("allow", user.locationOptIn)
        assertEquals(-1, user.eventsFilterSelection)
    }

    @Test
    fun versionOneDatabaseMigrates() {
        // getDatabasePath names the file Room will open; its parent directory is created first so
        // the raw open can create the file there.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("Daa").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // This hand-written schema has no location opt-in column, so the later
            // updateLocationOptIn only works if the migration adds one.
            it.execSQL("CREATE TABLE user_data (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, device_id TEXT, entityId TEXT, " +
                "affiliations TEXT, group_ids TEXT, displayName TEXT, location TEXT, industry TEXT, title TEXT, company TEXT, " +
                "show_rec_bal TEXT, rec_balance TEXT, rec_exp TEXT, token TEXT, image_path TEXT, events_filter INTEGER NOT NULL)")
            it.execSQL("INSERT INTO user_data (id, token, displayName, events_filter) VALUES (1, 'old', 'Avery', 0)")
            // Setting user_version to 1 is what makes Room treat the file as old and run the
            // migration instead of creating a fresh schema.
            it.version = 1
        }
        // The file must exist before the host opens the database, or a new version 2 database
        // would be created and nothing migrated.
        AppHost()
        val user = AppHost.db { dao -> dao.updateLocationOptIn("allow", 1); dao.user!! }
        // The old token is still present, which shows the row was carried across rather than
        // dropped.
        assertEquals("old", user.strUsrToken)
        assertEquals("allow", user.locationOptIn)
    }
}
