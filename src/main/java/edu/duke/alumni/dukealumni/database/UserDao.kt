/*
 * Room data access methods for the user_data table; the name USER_data in the SQL refers to the
 * same table because SQLite table names ignore case. Most queries address a row by rowid, which is
 * the same value as the User id, and the user getter always reads rowid 1.
 */
package edu.duke.alumni.dukealumni.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface UserDao {
    /**
     * Uses Room's default conflict handling, so inserting a User whose id already exists fails
     * rather than replacing it.
     */
    @Insert
    fun addUser(user: User)

    /**
     * Matches on the primary key id; an object whose id matches no row changes nothing.
     */
    @Update
    fun updateUser(user: User)

    /**
     * Returns null when no row has rowid 1.
     */
    @get:Query("SELECT * FROM USER_data WHERE rowid = 1")
    val user: User?

    @Query("DELETE FROM USER_data")
    fun delete();

    @Query("Update USER_data set imagePath = :imagePath Where rowid = :id")
    fun saveUserImagePath(imagePath: String?,id : Int)

    @Query("select imagePath from USER_data Where rowid = :id")
    fun getUserImagePath(id: Int): String?

    @Query("Update USER_data set strDeviceId = :deviceId Where rowid = :id")
    fun saveDeviceId(deviceId: String?,id : Int): Int

    @Query("Update USER_data set strUsrToken = :token Where rowid = :id")
    fun saveUserToken(token : String,id: Int)

    @Query("Update USER_data set strShowRecBal = :showRecBal Where rowid = :id")
    fun updateRecCenterVisibility(showRecBal: String,id: Int)

    /**
     * Overwrites all twelve listed columns, including with null or empty values, and leaves the
     * token, device id, image path and events filter selection untouched.
     */
    @Query("Update USER_data set strEntityId = :strEntityId, strAffiliations = :strAffiliations, strGroupIds = :strGroupIds," +
            " strDisplayName = :strDisplayName, strLocation = :strLocation, strIndustry = :strIndustry, strTitle = :strTitle, strCompany = :strCompany," +
            " strRecBalance = :strRecBalance, strRecExp = :strRecExp, strShowRecBal = :strShowRecBal, locationOptIn = :locationOptIn  Where rowid = :id")
    fun updateUserData(id:Int,
                       strEntityId:String?,
                       strAffiliations:String?,
                       strGroupIds:String?,
                       strDisplayName:String?,
                       strLocation:String?,
                       strIndustry:String?,
                       strTitle:String?,
                       strCompany:String?,
                       strRecBalance:String?,
                       strRecExp:String?,
                       strShowRecBal:String?,
                       locationOptIn:String?
    )

    @Query("Update USER_data set locationOptIn = :locationOptIn  Where rowid = :id")
    fun updateLocationOptIn(locationOptIn: String,id:Int)

    /**
     * Matches on the entity id column rather than rowid, and returns null when no row has that id.
     */
    @Query("SELECT * FROM USER_data where strEntityId = :strEntityId")
    fun getUserByEntityId(strEntityId : String) : User?

    @Query("Update USER_data set eventsFilterSelection = :selection Where rowid = :id")
    fun setEventsFilterSelection(selection: Int, id: Int)

    @Query("select eventsFilterSelection from USER_data Where rowid = :id")
    fun getEventsFilterSelection(id: Int): Int
}
