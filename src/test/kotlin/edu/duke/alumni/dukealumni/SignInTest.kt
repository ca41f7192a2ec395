package edu.duke.alumni.dukealumni

import org.junit.After
import edu.duke.alumni.dukealumni.utilities.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

/** Job 3: sign-in through the check-in service's page, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @After
    fun defaultMember() = AppHost.stub.signInAs("1000001")

    private fun welcomeStarted(host: AppHost) = host.started.last().component!!.className == IntroWelcomeActivity::class.java.name

    @Test
    fun tokenFromThePageIsStoredAndOpensMain() {
        val host = AppHost()
        host.launch(ShibLoginActivity::class.java)
        assertTrue(host.current is MainActivity)
        val user = AppHost.db { it.user!! }
        assertEquals(36, user.strDeviceId!!.length)
        assertTrue(AppHost.stub.isActive(user.strUsrToken))
        assertEquals("1000001", user.strEntityId)
        assertEquals("Avery Quinn", user.strDisplayName)
        assertEquals("show", user.strShowRecBal)
    }

    @Test
    fun unauthorizedMemberReturnsToWelcome() {
        AppHost.stub.signInAs("1000030")
        val host = AppHost()
        host.launch(ShibLoginActivity::class.java)
        assertEquals("There was a problem with your Alumni Network credentials please contact DAA", ShadowToast.getTextOfLatestToast())
        assertTrue(welcomeStarted(host))
        assertEquals(null, AppHost.db { it.user!!.strUsrToken })
    }

    @Test
    fun malformedJsonReturnsToWelcome() {
        val host = AppHost()
        val login = host.launch(ShibLoginActivity::class.java)
        val bridge = WebAppInterface(login).apply { pageUrl = NetworkUtils.ALUMNI_CHECKIN_MOBILE_TOKEN_CREATE_URL }
        thread { bridge.setUserData("{\"data\": ") }.join()
        host.settle()
        assertTrue(welcomeStarted(host))
    }

    @Test
    fun onlyAFailedPageShowsTheNetworkToast() {
        // a part of the page that fails to load (here an image) leaves the sign-in going
        val host = AppHost()
        val controller = Robolectric.buildActivity(ShibLoginActivity::class.java).setup()
        host.controllers[controller.get()] = controller
        host.failedLoad(controller.get().findViewById(R.id.shib_webview), NetworkUtils.ALUMNI_CHECKIN_BASE_URL + "logo.png", false)
        host.settle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(host.current is MainActivity)

        AppHost.stopStub()
        host.launch(ShibLoginActivity::class.java)
        assertEquals(host.current!!.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertTrue(welcomeStarted(host))
    }
}
