/*
 * Room entity for the user profile rows in the user_data table, with every profile column held as
 * a nullable string except the integer id and the events filter selection. The constructors fill
 * progressively larger sets of columns, and the no-argument one leaves all fields at their
 * defaults for code that sets properties one by one.
 */
package edu.duke.alumni.dukealumni.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_data")
class User {
    /**
     * Left at 0, Room assigns the next id on insert; the DAO's rowid queries reach this column
     * because SQLite makes an integer primary key the rowid.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0
    /**
     * No constructor sets the token; it is written with UserDao.saveUserToken or by assigning this
     * property.
     */
    var strUsrToken: String? = null
    var strEntityId: String? = null
    var strAffiliations: String? = null
    var strGroupIds: String? = null
    var strDisplayName: String? = null
    var strLocation: String? = null
    var strIndustry: String? = null
    var strTitle: String? = null
    var strCompany: String? = null
    var strRecBalance: String? = null
    var strRecExp: String? = null
    /**
     * WebAppInterface stores "show" here when it refreshes the profile.
     */
    var strShowRecBal: String? = null
    var imagePath: String? = null
    var strDeviceId: String? = null
    /**
     * Non-null with a default of 0, unlike the other columns.
     */
    var eventsFilterSelection : Int = 0
    var locationOptIn: String? = null

    /**
     * Leaves id at 0, and device id, image path and token null, so an inserted object gets a fresh
     * id.
     */
    constructor(
        strEntityId: String?,
        strAffiliations: String?,
        strGroupIds: String?,
        strDisplayName: String?,
        strLocation: String?,
        strIndustry: String?,
        strTitle: String?,
        strCompany: String?,
        strRecBalance: String?,
        strRecExp: String?,
        strShowRecBal: String?,
        locationOptIn: String?
    ) {
        this.strEntityId = strEntityId
        this.strAffiliations = strAffiliations
        this.strGroupIds = strGroupIds
        this.strDisplayName = strDisplayName
        this.strLocation = strLocation
        this.strIndustry = strIndustry
        this.strTitle = strTitle
        this.strCompany = strCompany
        this.strRecBalance = strRecBalance
        this.strRecExp = strRecExp
        this.strShowRecBal = strShowRecBal
        this.locationOptIn = locationOptIn
    }

    /**
     * Adds device id, image path and events filter selection; id still stays 0.
     */
    constructor(
        strDeviceId: String?,
        strEntityId: String?,
        strAffiliations: String?,
        strGroupIds: String?,
        strDisplayName: String?,
        strLocation: String?,
        strIndustry: String?,
        strTitle: String?,
        strCompany: String?,
        strRecBalance: String?,
        strRecExp: String?,
        strShowRecBal: String?,
        imagePath: String?,
        eventsFilterSelection: Int,
        locationOptIn: String?
    ){
        this.strEntityId = strEntityId
        this.strAffiliations = strAffiliations
        this.strGroupIds = strGroupIds
        this.strDisplayName = strDisplayName
        this.strLocation = strLocation
        this.strIndustry = strIndustry
        this.strTitle = strTitle
        this.strCompany = strCompany
        this.strRecBalance = strRecBalance
        this.strRecExp = strRecExp
        this.strShowRecBal = strShowRecBal
        this.imagePath = imagePath
        this.strDeviceId = strDeviceId
        this.eventsFilterSelection = eventsFilterSelection
        this.locationOptIn = locationOptIn

    }

    constructor(
        id:Int,
        strDeviceId:String?,
        strEntityId: String?,
        strAffiliations: String?,
        strGroupIds: String?,
        strDisplayName: String?,
        strLocation: String?,
        strIndustry: String?,
        strTitle: String?,
        strCompany: String?,
        strRecBalance: String?,
        strRecExp: String?,
        strShowRecBal: String?,
        imagePath: String?,
        eventsFilterSelection: Int,
        locationOptIn: String?
    ){
        this.id = id
        this.strEntityId = strEntityId
        this.strAffiliations = strAffiliations
        this.strGroupIds = strGroupIds
        this.strDisplayName = strDisplayName
        this.strLocation = strLocation
        this.strIndustry = strIndustry
        this.strTitle = strTitle
        this.strCompany = strCompany
        this.strRecBalance = strRecBalance
        this.strRecExp = strRecExp
        this.strShowRecBal = strShowRecBal
        this.imagePath = imagePath
        this.strDeviceId = strDeviceId
        this.eventsFilterSelection = eventsFilterSelection
        this.locationOptIn = locationOptIn
    }
    constructor() {
    }
}
