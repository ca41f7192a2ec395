package edu.duke.alumni.dukealumni

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2 and 15: the launcher, the welcome screen and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutTokenTheLauncherOpensWelcomeAndSignInOpensTheSignInPage() {
        val host = AppHost()
        val main = host.launch(MainActivity::class.java)
        assertTrue(main.isFinishing)
        assertTrue(host.current is IntroWelcomeActivity)

        AppHost.setOnline(false)
        host.view<View>("sign_in_button")!!.performClick()
        host.settle()
        assertTrue(host.screenText().toString(), "No Network Connection" in host.screenText())
        AppHost.setOnline(true)
        host.view<View>("sign_in_button")!!.performClick()
        host.settle()
        assertTrue(host.started.any { it.component?.className == ShibLoginActivity::class.java.name })
    }

    @Test
    fun withTokenTheCardShowsAndTheTabsSwapFragments() {
        AppHost.signIn()
        val host = AppHost()
        val main = host.launch(MainActivity::class.java)
        host.settle { !AppHost.db { it.user!!.imagePath }.isNullOrEmpty() }
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(4, nav.menu.size())
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frame_layout) is MyCardFragment)

        val tabs = mapOf(R.id.navigation_directory to DirectoryFragment::class.java, R.id.navigation_events to EventsFragment::class.java,
            R.id.navigation_settings to SettingsFragment::class.java, R.id.navigation_card to MyCardFragment::class.java)
        for ((id, fragment) in tabs) {
            main.findViewById<View>(id).performClick()
            host.settle()
            assertEquals(fragment, main.supportFragmentManager.findFragmentById(R.id.frame_layout)!!.javaClass)
            for (other in tabs.keys) {
                val color = (main.findViewById<View>(other).background as ColorDrawable).color
                assertEquals(if (other == id) Color.WHITE else Color.parseColor("#001A57"), color)
            }
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.frame_layout)!!.arguments!!.getString(
                if (id == R.id.navigation_directory || id == R.id.navigation_card) "param1" else "token") != null)
        }
    }
}
