/*
 * Room database with one table of User rows, opened through a lazily built process-wide singleton.
 * Schema version 2 is reached from version 1 by a migration that adds one nullable TEXT column, so
 * existing rows are kept.
 */
package edu.duke.alumni.dukealumni.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [User::class], version=2, exportSchema = false)
abstract class DaaDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao

    companion object {
        private const val DATABASE_NAME = "Daa"

        @Volatile
        private var sInstance: DaaDatabase? = null
        private val LOCK: Any = Any()

        val MIGRATION_1_2: Migration =
            object : Migration(1,2){
                override fun migrate(database:SupportSQLiteDatabase){
                    database.execSQL("ALTER TABLE user_data  ADD COLUMN location_opt_in TEXT")
                }
            }
        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check stops two threads that both saw null from building two instances. The
         * application context is kept so the singleton does not hold a caller's activity.
         */
        fun getInstance(context: Context): DaaDatabase? {
            if (sInstance == null) {
                synchronized(LOCK) {
                    if (sInstance == null) {
                        sInstance = Room.databaseBuilder(
                            context.applicationContext,
                            DaaDatabase::class.java, DATABASE_NAME
                        )
                            .addMigrations(MIGRATION_1_2)
                            .build()
                    }
                }
            }
            return sInstance
        }
    }
}
