/*
 * Tests the Compose discount-code screen, which is opened with the member's token in the
 * token_param extra. Compose content has no view ids, so tap walks the window's view tree for
 * Compose roots, flattens their semantics trees, and invokes the click action of the first node
 * whose text or content description matches. The tests cover a member with a code, a member
 * without one, and a network error whose retry reaches a new stub service.
 */
package edu.duke.alumni.dukealumni

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import edu.duke.alumni.dukealumni.discount.DiscountCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 14: the Compose discount-code screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscountTest {
    private fun open(host: AppHost, token: String) = host.launch(DiscountCodeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DiscountCodeActivity::class.java).putExtra("token_param", token))

    /** Taps the clickable compose node whose text or content description is the label. */
    private fun tap(host: AppHost, label: String) {
        // Depth-first list of a node and all its descendants, each parent before its children.
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        // Any view in the tree may host Compose, so every ViewGroup child is searched, and each
        // ViewRootForTest adds its root semantics node.
        fun roots(v: View): List<SemanticsNode> = (if (v is ViewRootForTest) listOf(v.semanticsOwner.rootSemanticsNode) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        // first throws when no clickable node carries the label, so the test fails at the tap
        // itself.
        val node = roots(host.current!!.window.decorView).flatMap { nodes(it) }.first { n ->
            val labels = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
            // A matching label on a node that is not clickable, such as plain text, is passed
            // over.
            label in labels && SemanticsActions.OnClick in n.config
        }
        // The click lambda is called directly instead of sending a touch event, and the settle
        // lets its effect reach the screen.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        host.settle()
    }

    @Test
    fun validCodeShowsWithTheSiteButtonAndBackCloses() {
        val host = AppHost()
        val screen = open(host, AppHost.signIn("1000001"))
        // Waits for the code line before checking the rest of the text.
        host.settle { "CODE: AL24100001" in host.screenText() }
        val text = host.screenText()
        // The screen text is used as the failure message, so a failure shows what was on screen.
        assertTrue(text.toString(), "Discount Code" in text && "CODE: AL24100001" in text)
        val site = screen.getString(R.string.go_duke_discount)
        assertTrue(site in text)

        tap(host, site)
        val view = host.started.last()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The site button opens the store page through an ACTION_VIEW intent.
        assertEquals("https://store.example/index.php/alumni-discount/", view.dataString)
        tap(host, "Close Discount Code Screen")
        // The close button finishes the activity.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun memberWithoutCodeSeesTheServersTitleAndDetail() {
        val host = AppHost()
        open(host, AppHost.signIn("1000003"))
        host.settle { "Discount Code Not Available" in host.screenText() }
        assertTrue(host.screenText().any { it.startsWith("There is no alumni discount for this account.") })
        // A member without a code gets no retry button, because the server's answer is shown as it
        // is and not as an error.
        assertTrue("TRY AGAIN" !in host.screenText())
    }

    @Test
    fun networkErrorOffersTryAgainWhichReachesTheServer() {
        val host = AppHost()
        val token = AppHost.signIn("1000001")
        // Stopping the stub before the launch makes the first request fail as a network error.
        AppHost.stopStub()
        open(host, token)
        host.settle { "TRY AGAIN" in host.screenText() }
        assertTrue("Network error" in host.screenText())

        AppHost.stub // a new stand-in, which does not know the token: 401 Unauthorized
        tap(host, "TRY AGAIN")
        host.settle { "Unauthorized" in host.screenText() }
        // The retry reached the server: the network error is replaced by the 401 message.
        assertTrue(host.screenText().toString(), "Unauthorized" in host.screenText() && "Network error" !in host.screenText())
    }
}
