/*
 * Exercises the directory tab against the stub service. A member signs in and the tab is shown.
 * Searches are submitted through the SearchView, and host.settle polls until the list holds the
 * expected number of member rows. The tests cover replacing results with a new search, the offline
 * alert, recovery after the service was unavailable, loading a further page at the end of the
 * list, opening a profile and its e-mail action, and logout on a rejected token. Every test calls
 * openDirectory first, because it sets the token and list fields.
 */
package edu.duke.alumni.dukealumni

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 7, 8, 9 and 13 from the directory: search, paging, profile details, a rejected token. */
@RunWith(RobolectricTestRunner::class)
class DirectoryTest {
    private val host = AppHost()
    /**
     * Set only by openDirectory; reading it earlier throws.
     */
    private lateinit var token: String
    private lateinit var list: RecyclerView

    private fun openDirectory() {
        token = AppHost.signIn("1000001")
        list = host.showTab(R.id.navigation_directory).findViewById(R.id.directory_profile_results_recycler_view)
    }

    /** Member rows in the list; a loading row (a null entry) follows whenever the end is in view. */
    private fun profiles() = list.adapter?.let { a -> (0 until a.itemCount).count { a.getItemViewType(it) == 1 } } ?: 0

    private fun search(query: String, rows: Int) {
        host.view<SearchView>("directory_search")!!.setQuery(query, true)
        // The settle waits for the count and the assert repeats the check, so a search that never
        // reaches it fails here.
        host.settle { profiles() == rows }
        assertEquals(rows, profiles())
    }

    /**
     * Only rows laid out on screen have a view holder; an off-screen position throws on the !!.
     */
    private fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun searchListsMembersAndANewSearchReplacesThem() {
        openDirectory()
        search("new york", 2)
        val first = row(0)
        assertEquals("NEW YORK, NY, USA", text(first, R.id.location))
        // The line must read "industry | title at company", with text on both sides of " | " and
        // of " at ".
        assertTrue(text(first, R.id.industry_and_title).matches(Regex(".+ \\| .+ at .+")))
        search("chicago", 3)
        assertTrue((0 until 3).all { text(row(it), R.id.location).startsWith("CHICAGO") })
        // Offline, the search shows the no-network dialog; it is dismissed so it does not sit over
        // the later steps.
        AppHost.setOnline(false)
        host.view<SearchView>("directory_search")!!.setQuery("boston", true)
        host.settle()
        assertTrue("No Network Connection" in host.screenText())
        ShadowDialog.getLatestDialog().dismiss()
        AppHost.setOnline(true)
        // Back online, the earlier search works again.
        search("new york", 2)
    }

    @Test
    fun unavailableServiceEndsTheSearchAndAllowsANewOne() {
        openDirectory()
        // The finally block resets the stub even if the search throws, so later steps do not meet
        // an unavailable service.
        AppHost.stub.setUnavailable(true)
        try {
            host.view<SearchView>("directory_search")!!.setQuery("chicago", true)
            host.settle()
        } finally {
            AppHost.stub.setUnavailable(false)
        }
        // The hidden loading indicator shows that the failed search was ended rather than left
        // spinning.
        assertEquals(View.GONE, host.view<View>("pb_loading_indicator")!!.visibility)
        search("chicago", 3)
    }

    @Test
    fun scrollingNearTheEndAppendsTheNextPage() {
        openDirectory()
        // 25 rows make a full first page; showing row 24 should fetch the next page, which brings
        // the count to 27.
        search("example", 25)
        list.scrollToPosition(24)
        host.settle { profiles() == 27 }
        assertEquals(27, profiles())
    }

    @Test
    fun rowOpensProfileDetailsWhoseEmailButtonAddressesTheMember() {
        AppHost.installMailApp()
        openDirectory()
        search("chicago", 3)
        // Picks the first of the three rows with a visible e-mail icon, since not every member has
        // an address.
        val withEmail = (0 until 3).first { row(it).findViewById<View>(R.id.emailimageView).visibility == View.VISIBLE }
        val name = text(row(withEmail), R.id.display_name)
        row(withEmail).performClick()
        host.settle()
        val details = host.current as ProfileDetailsActivity
        assertEquals(name, details.findViewById<TextView>(R.id.display_name).text.toString())
        assertTrue(details.findViewById<TextView>(R.id.location_dir).text.startsWith("CHICAGO"))
        details.findViewById<View>(R.id.dir_contact_button).performClick()
        host.settle()
        // The last started intent is the mail request, and it must carry exactly one address.
        val mail = host.started.last()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single().contains("@"))

        // Closing the details returns to the directory so a second member can be searched.
        details.finish()
        host.settle()
        search("reyes", 1)
        row(0).performClick()
        host.settle()
        // This member's details hide the contact button.
        assertEquals(View.GONE, host.current!!.findViewById<View>(R.id.dir_contact_button).visibility)
    }

    @Test
    fun rejectedTokenOnSearchLogsOut() {
        openDirectory()
        AppHost.deactivate(token)
        host.view<SearchView>("directory_search")!!.setQuery("chicago", true)
        // Waits for the welcome screen; the toast must carry the service's message, and the stored
        // user must be deleted.
        host.settle { host.current is IntroWelcomeActivity }
        assertEquals("Unauthorized, The mobile token is unknown or has been deactivated.", ShadowToast.getTextOfLatestToast())
        assertNull(AppHost.db { it.user })
    }
}
