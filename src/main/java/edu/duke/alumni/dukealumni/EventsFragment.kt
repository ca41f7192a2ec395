/*
 * Shows upcoming events in a list grouped under date headers, chosen by a spinner filter that is
 * stored per user. onCreateView reads the user and its stored filter on the disk thread, then
 * restores the spinner on the main thread and calls loadEvents. loadEvents checks the network,
 * builds the group or location parameters and requests events on an IO coroutine. A 200 reply is
 * parsed and grouped off the main thread and shown through EventsCategoryAdapter; a 4xx or 500
 * reply, or any exception, logs the user out, clears the stored row and returns to
 * IntroWelcomeActivity. currentFilter keeps the spinner's own callbacks from loading a choice
 * twice.
 */
package edu.duke.alumni.dukealumni

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.Event
import edu.duke.alumni.dukealumni.utilities.EventsCategoryAdapter
import edu.duke.alumni.dukealumni.utilities.NetworkUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * EventsFragment lists upcoming events under date headers. The spinner picks all events, the
 * user's groups or events near the last known location; the choice is stored in the user row.
 */
class EventsFragment : Fragment() {

    private var networkUtils: NetworkUtils? = null
    private var userDao: UserDao? = null
    /**
     * Filled on the disk thread in onCreateView before the first load is posted; loadEvents reads
     * the group ids from it.
     */
    private var user: User? = null
    /**
     * Comes from the fragment arguments; loadEvents stops without a request while it is null.
     */
    private var token: String? = null
    /**
     * Sent with the logout call; when it is null the service logout is skipped, but the local
     * sign-out still happens.
     */
    private var deviceId: String? = null

    // UI elements
    private var filterSpinner: Spinner? = null
    private var eventsList: ListView? = null
    private var mLoadingIndicator: ProgressBar? = null

    // filter whose events are shown or loading, -1 until the first load
    private var currentFilter = -1

    //coroutines
    private val job = Job()
    /**
     * A main-thread scope tied to job; coroutines that switch to IO still run under the same job.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkUtils = NetworkUtils()
        // Null when the fragment has no context yet, in which case every later use of the DAO does
        // nothing.
        userDao = context?.let { DaaDatabase.getInstance(it) }?.userDao()
        token = arguments?.getString(param_token)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_events, container, false)

        filterSpinner = rootView.findViewById<Spinner>(R.id.events_filter_spinner)
        eventsList = rootView.findViewById<ListView>(R.id.events_list)
        mLoadingIndicator = rootView.findViewById<ProgressBar>(R.id.pb_loading_indicator)

        context?.let {
            // The order of the entries is the filter numbering: the position picked is passed
            // straight to loadEvents as 0, 1 or 2.
            val filterAdapter = ArrayAdapter.createFromResource(
                it, R.array.events_filter_options, android.R.layout.simple_spinner_item)
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            filterSpinner?.adapter = filterAdapter
        }

        // read the stored user and filter choice, then restore the choice and load its events
        AppExecutors.getInstance()?.diskIO()?.execute {
            val storedUser = userDao?.user
            user = storedUser
            deviceId = storedUser?.strDeviceId
            // -1 (set at sign-in) or any unknown value means the first choice
            val stored = storedUser?.let { userDao?.getEventsFilterSelection(it.id) } ?: 0
            val selection = if (stored in 0..2) stored else 0
            AppExecutors.getInstance()?.mainThread()?.execute {
                // Passing false sets the choice without animation; the listener is attached
                // afterwards, so this call itself loads nothing.
                filterSpinner?.setSelection(selection, false)
                filterSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The spinner may report the restored choice once after layout; it is
                        // already loaded below, so only a different choice is stored and loaded.
                        if (position == currentFilter) return
                        storedUser?.let { u ->
                            AppExecutors.getInstance()?.diskIO()?.execute {
                                // The choice is stored on the disk thread, and the load below does
                                // not wait for that write.
                                userDao?.setEventsFilterSelection(position, u.id)
                            }
                        }
                        loadEvents(position)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                // Runs in the same main-thread task, so currentFilter already equals the selection
                // when the spinner reports it. For example, a stored 2 is loaded once, not twice.
                loadEvents(selection)
            }
        }

        // header rows do nothing, an event with a url opens it in a custom tab
        eventsList?.setOnItemClickListener { parent, _, position, _ ->
            val event = parent.getItemAtPosition(position) as? Event
            val url = event?.eventUrl
            if (event != null && !event.isHeader && url != null) {
                context?.let {
                    CustomTabsIntent.Builder().build().launchUrl(it, Uri.parse(url))
                }
            }
        }

        return rootView
    }

    /**
     * Requests the events for a filter choice: 0 all events, 1 my groups, 2 near me.
     */
    private fun loadEvents(filter: Int) {
        // remembered first, so the spinner's own report of this choice does not load it again
        currentFilter = filter
        // currentFilter was set above, so it holds the new choice even when this method returns
        // early here or below.
        val netUtils = networkUtils ?: return
        val context = context ?: return
        // check for network connection
        netUtils.updateConnectedFlags(context)
        // Both flags come from updateConnectedFlags just above; with neither set, the alert is
        // shown and nothing is requested.
        if (!netUtils.isWifiConnected && !netUtils.isMobileConnected) {
            activity?.let { netUtils.networkAlert(it) }
            return
        }
        val token = token ?: return

        var groupIds: String? = null
        var lat: String? = null
        var lng: String? = null
        // Filter 0 sends no group ids and no coordinates; each case fills only its own parameters
        // and leaves the rest null.
        when (filter) {
            // Taken as stored, with no parsing; a user without group ids sends null, the same as
            // filter 0.
            1 -> groupIds = user?.strGroupIds
            // without permission or a known location, all events are requested
            2 -> lastKnownLocation(context)?.let {
                // Coordinates are sent as Double.toString text, so a latitude of 12.5 is sent as
                // "12.5".
                lat = it.latitude.toString()
                lng = it.longitude.toString()
            }
        }

        mLoadingIndicator?.visibility = View.VISIBLE
        // The request runs on IO; the success path switches back to Main only to change the views.
        scope.launch(Dispatchers.IO) {
            try {
                val res = netUtils.getEvents(token, groupIds, lat, lng, endDate())
                // Codes outside these two branches, such as 204 or 503, call neither handler.
                when (res.code()) {
                    200 -> onRequestSuccess(res)
                    in 400..500 -> onRequestFailure(res, token, deviceId)
                }
            } catch (e: Exception) {
                // Any failure of the call or of handling its reply ends in a logout, including the
                // parsing in onRequestFailure.
                println(e.toString())
                logOut(token, deviceId)
            }
        }
    }

    /**
     * Last known location from GPS, then the network provider; null without a location permission.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        // Either permission is enough to try; which providers answer depends on which one was
        // granted.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // The first non-null fix wins, so a GPS fix is used ahead of a network fix without
                // their times being compared.
                locationManager.getLastKnownLocation(provider)?.let { return it }
            } catch (e: SecurityException) {
                // e.g. GPS with only the coarse permission: try the next provider
            }
        }
        return null
    }

    private fun onRequestSuccess(res: Response<JsonObject>) {
        // A missing body, a missing "data" or a "data" that is not an array all give an empty
        // list, which still replaces the adapter.
        val data = res.body()?.get("data")?.let { if (it.isJsonArray) it.asJsonArray else null }
        // Parsing and grouping run on the IO thread this method is called from; only the view
        // changes go to Main.
        val events = groupByDate(data?.let { parseEvents(it) } ?: emptyList())
        scope.launch(Dispatchers.Main) {
            mLoadingIndicator?.visibility = View.GONE
            // A new adapter is made each time, so a later load fully replaces the earlier list.
            eventsList?.adapter = EventsCategoryAdapter(
                context, R.layout.events_category_header, R.layout.events_list_item, events)
        }
    }

    private fun onRequestFailure(res: Response<JsonObject>, token: String, deviceId: String?) {
        // Only the first entry of "errors" is shown; a body that is not a JSON object throws and
        // the caller's catch logs out instead.
        val errData: JsonElement? =
            Gson().fromJson(res.errorBody()?.string(), JsonElement::class.java).asJsonObject["errors"]
                ?.let { if (it.isJsonNull) null else it }?.asJsonArray?.get(0)
        // An "errors" that is missing or JSON null leaves errData null and shows nothing. An empty
        // array throws on get(0), which ends in the caller's logout.
        errData?.let { if (it.isJsonObject) showErrorMessage(it.asJsonObject) }
        // Every 4xx or 500 reply signs the user out, whether or not a message was shown.
        logOut(token, deviceId)
    }

    private fun showErrorMessage(errData: JsonObject) {
        val strErrTitle = stringOf(errData, "title")
        val strErrDetail = stringOf(errData, "detail")
        // Both fields must be plain strings; if either is missing, the logout goes ahead without a
        // toast.
        if (strErrTitle != null && strErrDetail != null) {
            scope.launch(Dispatchers.Main) {
                context?.let {
                    Toast.makeText(it.applicationContext, "$strErrTitle, $strErrDetail", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Calls APIs to log out, delete database, and intent to Intro Welcome Activity
     */
    private fun logOut(token: String, thisDeviceId: String?) {
        //logout of user services
        scope.launch(Dispatchers.IO) {
            // Runs alongside the local sign-out below; neither waits for the other.
            thisDeviceId?.let { id ->
                networkUtils?.mobileLogout(token, id)
            }
        }
        //delete database
        AppExecutors.getInstance()?.diskIO()?.execute {
            // With no context, for example once the fragment is detached, nothing is cleared and
            // no screen is opened.
            context?.let { cont ->
                networkUtils?.clearCookies()
                // Cookies and the stored row are cleared first, so the welcome screen starts with
                // no one signed in.
                userDao?.delete()
                //navigate to intro welcome activity
                cont.startActivity(Intent(cont, IntroWelcomeActivity::class.java))
                (cont as Activity).finish()
            }
        }
    }

    companion object {

        // Argument key for the token
        private const val param_token = "token"

        /**
         * Use this factory method to create a new instance of this fragment
         * using the provided parameters.
         *
         * @param param1 Current token.
         * @return A new instance of fragment EventsFragment.
         */
        fun newInstance(param1: String?): EventsFragment {
            val fragment = EventsFragment()
            val args = Bundle()
            args.putString(param_token, param1)
            fragment.arguments = args
            return fragment
        }

        /**
         * Sorts events by start date (events without a date last, otherwise keeping their order)
         * and puts a header Event carrying the date before each new date.
         */
        fun groupByDate(events: List<Event>): List<Event> {
            val grouped = ArrayList<Event>()
            var lastDate: String? = null
            // The sort is stable and compares dates as strings. For example, dates B, A, none, A
            // give: header A, A, A, header B, B, header none, none.
            for (event in events.sortedWith(compareBy(nullsLast<String>()) { it.eventsCategoryDate })) {
                // The empty check gives the first event a header even when its date is null, which
                // equals the starting value of lastDate.
                if (grouped.isEmpty() || event.eventsCategoryDate != lastDate) {
                    val header = Event()
                    header.isHeader = true
                    header.eventsCategoryDate = event.eventsCategoryDate
                    grouped.add(header)
                    lastDate = event.eventsCategoryDate
                }
                grouped.add(event)
            }
            return grouped
        }

        /**
         * Maps each object of the "data" array to an Event; missing or JSON null fields stay null.
         */
        internal fun parseEvents(data: JsonArray): List<Event> {
            val events = ArrayList<Event>()
            for (element in data) {
                // Entries that are not objects, such as nulls or numbers, are skipped, so the
                // result can be shorter than the array.
                if (!element.isJsonObject) continue
                val obj = element.asJsonObject
                val event = Event()
                event.eventTitle = stringOf(obj, "title")
                event.eventsCategoryDate = stringOf(obj, "start_date")
                event.eventTime = stringOf(obj, "start_time")
                event.eventGroup = stringOf(obj, "group_name")
                event.eventAddress = stringOf(obj, "address")
                event.eventUrl = stringOf(obj, "url")
                events.add(event)
            }
            return events
        }

        /**
         * Strings, numbers and booleans come back as text; objects, arrays and JSON null give
         * null.
         */
        private fun stringOf(obj: JsonObject, name: String): String? =
            obj[name]?.let { if (it.isJsonPrimitive) it.asString else null }

        /** Today plus 90 days as "yyyy-MM-dd", the end of the requested date range. */
        private fun endDate(): String {
            val calendar = Calendar.getInstance()
            // Adding to DAY_OF_YEAR rolls over month and year ends, so the range always spans 90
            // days.
            calendar.add(Calendar.DAY_OF_YEAR, 90)
            // Locale.US keeps the digits ASCII whatever the device language, so the server gets
            // the same format everywhere.
            return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
        }
    }
}
