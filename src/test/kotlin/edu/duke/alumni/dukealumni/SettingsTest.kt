package edu.duke.alumni.dukealumni

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Switch
import edu.duke.alumni.dukealumni.discount.DiscountCodeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 11, 12 and 13: the settings buttons, the Alumni Center Experience switch, log out. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val host = AppHost()
    private lateinit var token: String

    private fun openSettings(): MainActivity {
        token = AppHost.signIn("1000001")
        return host.showTab(R.id.navigation_settings)
    }

    private fun tap(id: Int): Intent {
        host.current!!.findViewById<View>(id).performClick()
        host.settle()
        return host.started.last()
    }

    @Test
    fun buttonsOpenContactBenefitsPrivacyAndDiscountAndAlertOffline() {
        AppHost.installMailApp()
        openSettings()
        val mail = tap(R.id.daa_contact_info)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("help@alumni-association.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(Uri.parse("https://alumni-association.example/privacy-policy"), tap(R.id.privacy_policy_button).data)

        assertEquals(BenefitsDetailsActivity::class.java.name, tap(R.id.benefits_button).component!!.className)
        val benefits = host.current!!
        assertEquals("https://alumni-association.example/benefits",
            shadowOf(benefits.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        benefits.finish()
        host.settle()

        val discount = tap(R.id.discount_button)
        assertEquals(DiscountCodeActivity::class.java.name, discount.component!!.className)
        assertEquals(token, discount.getStringExtra("token_param"))
        host.current!!.finish()
        host.settle()

        AppHost.setOnline(false)
        tap(R.id.benefits_button)
        assertTrue("No Network Connection" in host.screenText())
    }

    @Test
    fun logOutDeactivatesTheTokenAndClearsTheUser() {
        openSettings()
        host.current!!.findViewById<View>(R.id.logout).performClick()
        host.settle { host.current is IntroWelcomeActivity && !AppHost.stub.isActive(token) }
        assertFalse(AppHost.stub.isActive(token))
        assertNull(AppHost.db { it.user })
    }

    @Test
    fun alumniCenterSwitchStoresTheChoiceAndArrivalsReachTheService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = openSettings()
        val switch = main.findViewById<ListView>(R.id.settings_list).getChildAt(0).findViewById<Switch>(R.id.gym_access_switch)
        assertFalse(switch.isChecked)
        switch.performClick()
        host.settle { AppHost.db { it.user!!.locationOptIn } == "allow" }
        assertEquals("allow", AppHost.db { it.user!!.locationOptIn })

        val context = RuntimeEnvironment.getApplication()
        val alert = PendingIntent.getBroadcast(context, 0, Intent(context, AlumniCenterReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        assertEquals(listOf(AlumniCenterReceiver.LATITUDE, AlumniCenterReceiver.LONGITUDE, 100.0),
            ShadowProximityLocationManager.alerts[alert])
        for ((entering, visit) in listOf(true to "arrive 1000001 Avery Quinn", false to "depart 1000001 Avery Quinn")) {
            alert.send(context, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering))
            host.settle { visit in AppHost.stub.visits() }
            assertEquals(visit, AppHost.stub.visits().last())
        }

        switch.performClick()
        host.settle { AppHost.db { it.user!!.locationOptIn } == "deny" }
        assertEquals("deny", AppHost.db { it.user!!.locationOptIn })
        assertNull(ShadowProximityLocationManager.alerts[alert])
        val visits = AppHost.stub.visits().size
        alert.send(context, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
        host.settle(quietMs = 1500)
        assertEquals(visits, AppHost.stub.visits().size)
    }
}
