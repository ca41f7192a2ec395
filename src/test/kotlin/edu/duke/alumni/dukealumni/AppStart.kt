/*
 * Drives MainActivity through a scripted session under Robolectric and prints each screen along
 * the way. If start.member is set, the stub service is first signed in as that member. The
 * activity is then launched, given QUIET_MS to settle, and printed. Each comma-separated token of
 * start.actions is then dispatched by its shape, and every action is followed by another settle
 * and print. That settle-then-show order is what makes each printed screen show finished requests
 * rather than half-loaded ones.
 */
package edu.duke.alumni.dukealumni

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (see README): the check-in service stand-in, then MainActivity under Robolectric.
 * -Dstart.member=ID picks who signs in; -Dstart.actions is a comma list of taps done in order:
 * `view_id` clicks a view, `view_id=text` submits a search (or types text), `view_id#N` taps row N
 * of a list, `scroll` scrolls the list to its end, `back` presses back, `wait` lets time pass.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val stub = AppHost.stub
        // A blank or absent start.member leaves the stub's sign-in state as it was.
        System.getProperty("start.member")?.takeIf { it.isNotBlank() }?.let { stub.signInAs(it) }
        println("check-in service stand-in at ${stub.baseUrl()}")
        val host = AppHost(log = true)
        host.launch(MainActivity::class.java)
        host.settle(QUIET_MS)
        show(host)
        // Empty entries from doubled or trailing commas are dropped, so "a,,b," runs only a and b;
        // an unset property runs no actions at all.
        for (action in System.getProperty("start.actions", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $action")
            // The view id is the text before any '=' or '#', so "directory_search=chicago" and
            // "events_list#3" give directory_search and events_list.
            val name = action.substringBefore('=').substringBefore('#')
            // The fixed words are tested first, so a view whose id is literally back, wait or
            // scroll can never be clicked through this script.
            when {
                action == "back" -> host.current?.onBackPressed()
                action == "wait" -> Thread.sleep(2500)
                action == "scroll" -> host.view<RecyclerView>("directory_profile_results_recycler_view")?.let {
                    it.scrollToPosition(it.adapter!!.itemCount - 1)
                    it.scrollBy(0, 50)
                }
                '#' in action -> {
                    // A suffix after '#' that is not a number throws NumberFormatException and
                    // ends the run.
                    val row = action.substringAfter('#').toInt()
                    // For an AdapterView the row is the child at index N, which equals adapter
                    // position N only while the list sits at its top. A RecyclerView row is looked
                    // up by adapter position and skipped if it is not bound. Any other view type,
                    // or a missing view, does nothing.
                    when (val list = host.view<View>(name)) {
                        is AdapterView<*> -> list.performItemClick(list.getChildAt(row), row, row.toLong())
                        is RecyclerView -> list.findViewHolderForAdapterPosition(row)?.itemView?.performClick()
                    }
                }
                '=' in action -> when (val v = host.view<View>(name)) {
                    is SearchView -> v.setQuery(action.substringAfter('='), true)
                    is EditText -> v.setText(action.substringAfter('='))
                }
                else -> host.view<View>(name)?.performClick() ?: println("no view $name on screen")
            }
            host.settle(QUIET_MS)
            show(host)
        }
    }

    private companion object {
        // a person looks at a screen once its requests have come back
        const val QUIET_MS = 2500L
    }

    /**
     * Prints the current activity's simple class name, then each line of screen text, then the
     * screenshot's location when one was taken; with no activity it prints a marker instead.
     */
    private fun show(host: AppHost) {
        // return println(...) prints the marker and returns Unit in a single expression.
        val activity = host.current ?: return println("== (no activity)")
        println("== ${activity.javaClass.simpleName}")
        host.screenText().forEach { println("   $it") }
        host.screenshot()?.let { println("   screenshot: $it") }
    }
}
