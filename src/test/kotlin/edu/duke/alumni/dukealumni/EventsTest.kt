/*
 * Tests the events tab. After sign-in the tab is shown, and host.settle waits until the ListView's
 * adapter holds Event items, including header rows marked with isHeader. The tests check date
 * order and the 90-day window, that choosing the second filter entry is saved and narrows the list
 * to the member's groups, logout on a rejected token, how taps on headers and events are handled,
 * and groupByDate on its own.
 */
package edu.duke.alumni.dukealumni

import android.content.Intent
import android.widget.ListView
import android.widget.Spinner
import edu.duke.alumni.dukealumni.utilities.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Job 10: the events tab, its filter and its rows, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val host = AppHost()

    /**
     * Returns only once the list has items, so every test starts from a loaded list.
     */
    private fun openEvents(): MainActivity {
        AppHost.signIn("1000001")
        val main = host.showTab(R.id.navigation_events)
        host.settle { events(main).isNotEmpty() }
        return main
    }

    private fun list(main: MainActivity) = main.findViewById<ListView>(R.id.events_list)
    /**
     * Reads every adapter item as an Event, headers included; with no list or adapter the result
     * is an empty list.
     */
    private fun events(main: MainActivity): List<Event> =
        list(main)?.adapter?.let { a -> (0 until a.count).map { a.getItem(it) as Event } } ?: emptyList()

    @Test
    fun eventsOfTheNext90DaysAreListedUnderDateHeaders() {
        val main = openEvents()
        // A stored filter of -1 shows as the spinner's first entry.
        assertEquals(0, main.findViewById<Spinner>(R.id.events_filter_spinner).selectedItemPosition) // stored -1
        val rows = events(main)
        val today = LocalDate.now()
        var last: LocalDate? = null
        for (row in rows) {
            val date = LocalDate.parse(row.eventsCategoryDate)
            // A row is a header exactly when its date differs from the row before, so each date
            // has one header ahead of its events; the title serves as the failure message.
            assertEquals(row.eventTitle, date != last, row.isHeader)
            assertTrue(last == null || date >= last)
            // Every date lies from today to 90 days ahead, both ends included.
            assertTrue(!date.isBefore(today) && !date.isAfter(today.plusDays(90)))
            last = date
        }
        // Eight events remain once the headers are left out.
        assertEquals(8, rows.count { !it.isHeader })
        // Formats the first date the way its header is shown, in US English, so it can be found in
        // the screen text.
        val first = LocalDate.parse(rows[0].eventsCategoryDate).format(DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy", Locale.US))
        // e.g. "Monday, January 05, 2027"
        assertTrue(host.screenText().toString(), first in host.screenText() && "Young Alumni Happy Hour" in host.screenText())
    }

    @Test
    fun myGroupsIsStoredAndListsOnlyTheMembersGroups() {
        val main = openEvents()
        main.findViewById<Spinner>(R.id.events_filter_spinner).setSelection(1)
        // Waits for both the saved selection and the refreshed list, since the saved value alone
        // could be checked against a list that has not changed yet.
        host.settle { AppHost.db { it.getEventsFilterSelection(1) } == 1 && events(main).none { it.eventGroup == "New York Alumni Club" } }
        assertEquals(1, AppHost.db { it.getEventsFilterSelection(1) })
        val groups = events(main).filter { !it.isHeader }.map { it.eventGroup }
        assertEquals(setOf("Triangle Alumni Club", "Bay Area Alumni Club"), groups.toSet())
        // Four events, all from the member's two groups.
        assertEquals(4, groups.size)
    }

    @Test
    fun rejectedTokenShowsTheErrorAndLogsOut() {
        val main = openEvents()
        // Deactivates the stored token at the service, so the next request made with it is
        // refused.
        AppHost.deactivate(AppHost.db { it.user!!.strUsrToken!! })
        // Changing the filter makes the app send a request with the dead token.
        main.findViewById<Spinner>(R.id.events_filter_spinner).setSelection(2)
        host.settle { host.current is IntroWelcomeActivity }
        assertEquals("Unauthorized, The mobile token is unknown or has been deactivated.", ShadowToast.getTextOfLatestToast())
        assertNull(AppHost.db { it.user })
    }

    @Test
    fun tappingAnEventOpensItsPageAndAHeaderNothing() {
        val main = openEvents()
        val list = list(main)
        val before = host.started.size
        // Child 0 is the first date's header, and tapping it starts no activity.
        list.performItemClick(list.getChildAt(0), 0, 0) // the first date's header
        host.settle()
        assertEquals(before, host.started.size)
        // Row 1 is the first event under that header, and tapping it opens the event's URL.
        list.performItemClick(list.getChildAt(1), 1, 1)
        host.settle()
        assertEquals(before + 1, host.started.size)
        assertEquals(Intent.ACTION_VIEW, host.started.last().action)
        assertEquals(events(main)[1].eventUrl, host.started.last().dataString)
    }

    @Test
    fun groupByDateSortsAndPutsAHeaderBeforeEachDate() {
        // Only the date and title are set; every other field keeps Event's defaults.
        fun event(date: String, title: String) = Event().apply { eventsCategoryDate = date; eventTitle = title }
        // The input is out of order and has two events on one date.
        val rows = EventsFragment.groupByDate(listOf(event("2027-01-06", "b"), event("2027-01-05", "a"), event("2027-01-06", "c")))
        // Rows come out sorted by date, and each date gains one header ahead of its events.
        assertEquals(listOf("2027-01-05", "2027-01-05", "2027-01-06", "2027-01-06", "2027-01-06"), rows.map { it.eventsCategoryDate })
        assertEquals(listOf(true, false, true, false, false), rows.map { it.isHeader })
        // Headers carry the date but no title; events on the same date keep their input order, b
        // before c.
        assertEquals(listOf(null, "a", null, "b", "c"), rows.map { it.eventTitle })
    }
}
