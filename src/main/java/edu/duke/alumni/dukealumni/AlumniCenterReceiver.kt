/*
 * Handles a proximity broadcast for the Alumni Center. It reads whether the device entered or
 * left, then loads the stored user on the shared disk thread. Only when that user's location
 * opt-in is exactly "allow" and a token is stored does it post an arrival or a departure through
 * NetworkUtils from an IO coroutine, and it logs the reply.
 */
package edu.duke.alumni.dukealumni

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.utilities.NetworkUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Takes the Alumni Center proximity alert that SettingsFragment registers. While the stored user
 * allows the Alumni Center Experience, entering posts an arrival and leaving a departure.
 */
class AlumniCenterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without this extra reads as false, so it is treated as leaving.
        val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        // The application context is kept because the background work goes on after this onReceive
        // call returns.
        val appContext = context.applicationContext
        AppExecutors.getInstance()?.diskIO()?.execute {
            val user = DaaDatabase.getInstance(appContext)?.userDao()?.user
            val token = user?.strUsrToken
            if (user?.locationOptIn == "allow" && token != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    val networkUtils = NetworkUtils.instance
                    val result = if (entering) networkUtils.postUserArrival(token, appContext)
                        else networkUtils.postUserDeparture(token, appContext)
                    Log.d("AlumniCenter", result)
                }
            }
        }
    }

    companion object {
        // The Alumni Center and how close counts as arriving there
        const val LATITUDE = 36.0
        const val LONGITUDE = -78.94
        const val RADIUS = 100f
    }
}
