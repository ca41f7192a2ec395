package edu.duke.alumni.dukealumni

import android.app.PendingIntent
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** Robolectric keeps no proximity alerts: this records the ones the app adds and removes. */
@Implements(LocationManager::class)
class ShadowProximityLocationManager : ShadowLocationManager() {
    @Implementation
    protected fun addProximityAlert(latitude: Double, longitude: Double, radius: Float, expiration: Long, intent: PendingIntent) {
        alerts[intent] = listOf(latitude, longitude, radius.toDouble())
    }

    @Implementation
    protected fun removeProximityAlert(intent: PendingIntent) {
        alerts.remove(intent)
    }

    companion object {
        val alerts = HashMap<PendingIntent, List<Double>>()
    }
}
