/*
 * Accepts user data JSON posted by a web page and, only for pages under the check-in base URL,
 * copies the user's entity id, display name and token into the stored user row, then opens the
 * main screen. JSON parsing happens on the calling thread, while the row update and the
 * MainActivity launch run on the disk executor. An "Unauthorized" reply or unparsable JSON leads
 * back to the intro screen instead.
 */
package edu.duke.alumni.dukealumni

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.NetworkUtils

import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(var mContext: Context) {
    var usrData : JSONObject? = null
    var jsonData : JSONObject? = null
    var userToken : String = ""
    var user : User? = null
    var error : String = ""
    var userDao : UserDao? = null
    /** The page the web view shows; user data is taken from the check-in service's pages only */
    @Volatile var pageUrl : String? = null

    /** Receives the user data JSON from the web page, stores it and opens the next screen */
    @JavascriptInterface
    fun setUserData(strUserData: String) {
        // A null pageUrl also fails this test, so nothing is accepted until the host has recorded
        // which page is showing.
        if (pageUrl?.startsWith(NetworkUtils.ALUMNI_CHECKIN_BASE_URL) != true) return
        userDao = DaaDatabase.getInstance(mContext)?.userDao()
        userDao?.let { user = it.user }
        // Any occurrence of the word, anywhere in the text, counts as a rejection, and the JSON is
        // not parsed in that case.
        val index = strUserData.indexOf("Unauthorized")
        if(index > -1){
            val toast: Toast = Toast.makeText(mContext,"There was a problem with your Alumni Network credentials please contact DAA",Toast.LENGTH_SHORT)
            toast.show()
            val intent = Intent(mContext, IntroWelcomeActivity::class.java)
            mContext.startActivity(intent)
        } else {

            try {
                val userJson = JSONObject(strUserData)
                usrData = userJson
                // getJSONObject and getString throw JSONException when a key is missing, which
                // lands in the outer catch and returns to the intro screen.
                val jsonData = userJson.getJSONObject("data")
                this.jsonData = jsonData
                if (jsonData != null) {
                    userToken = jsonData.getString("token")
                    // An empty token, entity_id or display_name ends the call silently: no screen
                    // is opened and nothing is stored.
                    if(userToken.length > 0) {
                        if (jsonData.getString("entity_id").length != 0 && jsonData.getString("display_name").length != 0) {
                            // Copied to a local so the lambda below captures a fixed non-null DAO.
                            val userDao = this.userDao
                            if (userDao != null) {
                                AppExecutors.getInstance()?.diskIO()?.execute {
                                    try {
                                        val currentUser = userDao.user
                                        user = currentUser
                                        if (currentUser != null) {
                                            // Arguments follow the DAO order: the entity id, the
                                            // display name and "show" for the rec-balance flag are
                                            // written, and every other profile column is set to an
                                            // empty string.
                                            userDao.updateUserData(currentUser.id,
                                                jsonData.getString("entity_id"),
                                                "",
                                                "",
                                                jsonData.getString("display_name"),
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "show",
                                                "")
                                            userDao.saveUserToken(userToken,currentUser.id)
                                        }
                                        // Runs even when no user row exists, so the token reaches
                                        // MainActivity through the intent extra whether or not it
                                        // was stored.
                                        var intent = Intent(mContext, MainActivity::class.java)
                                        intent.putExtra("token", userToken)
                                        mContext.startActivity(intent)
                                    } catch (exception: JSONException) {
                                        // malformed user data is ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(exception: JSONException){
                val intent = Intent(mContext, IntroWelcomeActivity::class.java)
                mContext.startActivity(intent)
            }
        }
    }
}
