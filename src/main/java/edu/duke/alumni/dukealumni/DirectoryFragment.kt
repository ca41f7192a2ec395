/*
 * Shows a searchable list of alumni directory profiles that loads further pages as the user
 * scrolls. A submitted query is sent with the token from the fragment arguments, and the JSON
 * "data" array is turned into DirectoryProfile items for a RecyclerView adapter. The "next" URL
 * from "links" drives page-by-page loading through the adapter's load-more listener. Network calls
 * run in coroutines on Dispatchers.IO in a scope tied to a Job that onDestroy cancels, and list
 * and view changes are moved back to the main dispatcher or posted through a Handler. Error
 * statuses and thrown exceptions lead to logOut, which deletes the stored user and opens
 * IntroWelcomeActivity.
 */
package edu.duke.alumni.dukealumni

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.DirectoryProfile
import edu.duke.alumni.dukealumni.utilities.DirectoryProfilesRecyclerAdapter
import edu.duke.alumni.dukealumni.utilities.NetworkUtils
import edu.duke.alumni.dukealumni.utilities.OnLoadMoreListener

import java.net.MalformedURLException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException

class DirectoryFragment : Fragment() {
    private var mParam1: String? = null
    private var mParam2: String? = null
    private var mLoadingIndicator: ProgressBar? = null
    private var directoryProfilesLayoutManager: LinearLayoutManager? = null
    private var searchView: SearchView? = null
    /**
     * Guards against overlapping searches: set on submit, cleared when the first page is wired up
     * in nextRequest, on no network, or on an unhandled status.
     */
    private var newSubmit = false

    // directory profile variables
    var directoryProfilesRecyclerView: RecyclerView? = null
    var directoryProfilesAdapter: DirectoryProfilesRecyclerAdapter? = null
    /**
     * Shared with each adapter built in mappingResponse, so appends here are shown after notify
     * calls; a null entry is the loading row added in onLoadMore.
     */
    var directoryProfileObjects: MutableList<DirectoryProfile?>? = null
    var networkUtils: NetworkUtils? = null
    /**
     * URL of the next result page. Null means no further page is known; it is reset when a new
     * search replaces an existing adapter.
     */
    var nextDirectoryPageUrl: String? = null
    /**
     * Read from ARG_PARAM1 in onCreate and again on every submit.
     */
    var token: String? = null
    private var user: User? = null
    /**
     * Filled asynchronously in onCreateView from the stored user. It may still be null when a
     * request fails, and logOut then skips the server logout.
     */
    var deviceId: String? = null
    var userDao: UserDao? = null
    /**
     * Created in onCreateView with the no-argument constructor, so it posts to that thread's
     * looper, the main thread here.
     */
    private var handler: Handler? = null

    private val job: CompletableJob = Job()
    /**
     * Coroutines launched here run on the main dispatcher unless another is given, and all of them
     * end when job is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * The list and NetworkUtils are created only when arguments exist; without them networkUtils
     * stays null and every submit returns early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            token = it.getString(ARG_PARAM1)
            directoryProfileObjects = ArrayList()
            nextDirectoryPageUrl = null
            networkUtils = NetworkUtils()
        }
        // Null when the fragment has no context, in which case user lookup and logOut's delete do
        // nothing.
        userDao = context?.let { DaaDatabase.getInstance(it) }?.userDao()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_directory, container, false)
        searchView = view.findViewById(R.id.directory_search)
        mLoadingIndicator = view.findViewById(R.id.pb_loading_indicator)
        directoryProfilesRecyclerView = view.findViewById(R.id.directory_profile_results_recycler_view)
        if (directoryProfilesRecyclerView != null) {
            directoryProfilesRecyclerView!!.setHasFixedSize(true)
        }
        handler = Handler()

        val executors = AppExecutors.getInstance()
        // The user is read off the main thread, so deviceId is only set once this task finishes,
        // possibly after a search has started.
        executors?.diskIO()?.execute {
            userDao?.let { dao ->
                user = dao.user
                if (user != null) {
                    deviceId = user!!.strDeviceId
                }
            }
        }
        directoryProfilesLayoutManager = LinearLayoutManager(context)
        directoryProfilesRecyclerView?.setLayoutManager(directoryProfilesLayoutManager)

        //This makes it so after the searchView is tapped, the text box is already focused and the clear button is shown
        if (searchView != null) {
            searchView!!.isActivated = true
            searchView!!.onActionViewExpanded()
            searchView!!.isIconified = false
            searchView!!.clearFocus()
            searchView!!.queryHint = "Search Alumni"
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // While newSubmit is true, further submits are ignored. It is cleared when there
                    // is no network, on a status outside 200 and 400 through 500, and in
                    // nextRequest, which runs after a first page arrives with a "links" object.
                    if (!newSubmit) {
                        // With no NetworkUtils the submit is dropped without setting newSubmit.
                        val utils = networkUtils ?: return false
                        if (context != null) {
                            utils.updateConnectedFlags(context!!)
                        }
                        // Set before the connectivity check so repeated submits while a request is
                        // pending are ignored.
                        newSubmit = true

                        //check network connection
                        if (!utils.isWifiConnected && !utils.isMobileConnected) {
                            if (activity != null) {
                                utils.networkAlert(activity!!)
                            }
                            newSubmit = false
                        } else {
                            mLoadingIndicator?.visibility = View.VISIBLE
                            token = arguments?.getString(ARG_PARAM1)

                            val token = token ?: return false
                            // The request runs on the IO dispatcher; the success and failure
                            // handlers are called from this IO coroutine and hand UI work back to
                            // the main thread themselves.
                            scope.launch(Dispatchers.IO) {
                                try {
                                    val res = utils.getAlumniDirectory(token, query)
                                    val statusCode = res.code()
                                    // Only 200 and 400 through 500 inclusive are handled; any
                                    // other status hides the progress bar and allows a new search.
                                    when(statusCode) {
                                        200 -> onRequestSuccess(res)
                                        in 400..500 -> onRequestFailure(res, token, deviceId)
                                        else -> {
                                            hideProgressBar()
                                            newSubmit = false
                                        }
                                    }
                                } catch (e: Exception) {
                                    println(e.toString())
                                    // Any exception thrown inside this block, network or parsing,
                                    // ends the session through logOut.
                                    logOut(token, deviceId)
                                }

                            }
                        }
                    }
                    // Returning false leaves the SearchView to perform its default submit action.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops pending coroutines, and clearing the handler drops any delayed
        // mappingNextResponse post.
        job.cancel()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Hides the progress bar and passes "data" and "links" to mappingResponse. If the body has no
     * "data", nothing further happens for this search.
     */
    fun onRequestSuccess(res: retrofit2.Response<JsonObject>) {
        hideProgressBar()
        val resultAllData = res.body()?.get("data")
        val resultAllLinks = res.body()?.get("links")
        if (resultAllData != null) {
            mappingResponse(resultAllData, resultAllLinks)
        }
    }

    /**
     * Updates nextDirectoryPageUrl from "links.next", where JSON null or a missing key gives null
     * and stops paging. A response without "links" leaves the URL as it was; the page itself is
     * appended by mappingNextResponse.
     */
    fun onNextRequestSuccess(res: retrofit2.Response<JsonObject>) {
        val resultAllData = res.body()?.get("data")
        val resultAllLinks = res.body()?.get("links")
        if (resultAllData != null) {
            if (resultAllLinks != null) {
                // For example, {"next": null} maps to null, while {"next": "<url>"} yields the
                // string.
                val next = resultAllLinks.asJsonObject["next"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                if (next != null) {
                    try {
                        nextDirectoryPageUrl = next.asString
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }
                } else {
                    nextDirectoryPageUrl = null
                }
            }
            mappingNextResponse(resultAllData)
        }
    }

    private fun hideProgressBar() {
        scope.launch(Dispatchers.Main) {
            mLoadingIndicator?.visibility = View.GONE
        }
    }

    /**
     * Runs on the main thread. When a previous adapter exists, it clears the old results and
     * listener first, then builds a new adapter over the same list and attaches paging through
     * nextRequest.
     */
    private fun mappingResponse(resultAllData: JsonElement, resultAllLinks: JsonElement?) {
        scope.launch(Dispatchers.Main) {
            val alumniDirectoryArray = resultAllData.asJsonArray.let {
                if (it != null && !it.isJsonNull) { it } else { null }}
            // On the first search the adapter is still null, so this reset is skipped; the list is
            // empty from onCreate and the URL null.
            if (alumniDirectoryArray != null && directoryProfilesAdapter != null) {
                nextDirectoryPageUrl = null
                directoryProfileObjects?.clear()
                directoryProfilesAdapter?.notifyDataSetChanged()
                directoryProfilesAdapter?.setOnLoadMoreListener(null)
                directoryProfilesRecyclerView?.getRecycledViewPool()?.clear()
            }
            if (alumniDirectoryArray != null) {
                directoryProfileObjects?.addAll(createDirectoryProfilesObjects(alumniDirectoryArray))
                directoryProfileObjects?.let {
                    // A new adapter is made for each search and is null if the RecyclerView was
                    // not found.
                    directoryProfilesAdapter =
                        directoryProfilesRecyclerView?.let { view ->
                            DirectoryProfilesRecyclerAdapter(
                                context,
                                it,
                                view
                            )
                        }
                }
                directoryProfilesRecyclerView?.setAdapter(directoryProfilesAdapter)
                // Without "links" no load-more listener is attached, so the list cannot request
                // more pages.
                if (resultAllLinks != null) {
                    nextRequest(resultAllLinks)
                }
            }
        }
    }

    /**
     * Posted 2000 ms later on the handler's looper. Example: 20 profiles plus the null loading row
     * give size 21; removeAt(20) drops the row, item 20 is reported removed, a 20-item page brings
     * the size to 40, and the adapter is fully refreshed.
     */
    private fun mappingNextResponse(resultAllData: JsonElement) {
        handler?.postDelayed({
            val directoryArrLength = directoryProfileObjects?.size
            val alumniDirectoryArray = resultAllData.asJsonArray.let {
                if (it != null && it.isJsonNull) { null } else { it }}
            // Here the array is used unless the element is JSON null, and the length is null only
            // if the list itself is null.
            if (alumniDirectoryArray != null && directoryArrLength != null) {
                // drop the loading placeholder before appending the next page
                directoryProfileObjects?.removeAt(directoryArrLength - 1)
                val directoryScrollPosition =
                    directoryProfileObjects?.size
                directoryProfilesAdapter?.notifyItemRemoved(directoryScrollPosition!!)
                directoryProfileObjects?.addAll(createDirectoryProfilesObjects(alumniDirectoryArray))
                directoryProfilesAdapter?.notifyDataSetChanged()
                directoryProfilesAdapter?.setLoaded()
            }
        }, 2000)
    }

    /**
     * Maps each object in the array to a DirectoryProfile; a key that is missing or JSON null
     * leaves that field unset.
     */
    fun createDirectoryProfilesObjects(jsonAllDataArray: JsonArray): List<DirectoryProfile> {
        val directoryProfileObjects: MutableList<DirectoryProfile> = ArrayList()
        try {
            for (i in 0 until jsonAllDataArray.size()) {
                val jsonObj = jsonAllDataArray.asJsonArray[i]
                val alumniProfile = DirectoryProfile()
                val displayName = jsonObj.asJsonObject["display_name"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                if (displayName != null) {
                    alumniProfile.displayName = displayName.asString
                }
                val strEmail = jsonObj.asJsonObject["email"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                if (strEmail != null) {
                    alumniProfile.email = strEmail.asString
                }
                val region = jsonObj.asJsonObject["region"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                if (region != null) {
                    // Starts location empty so the region parts append to a known value. City "A",
                    // state "B", country "C" give "A, B, C"; city and state alone give "A, B, "
                    // with the trailing separator.
                    alumniProfile.location = ""
                    val city = region.asJsonObject["city"].let {
                        if (it != null && it.isJsonNull) { null } else { it }}
                    if (city != null) {
                        alumniProfile.location = alumniProfile.location + city.asString + ", "
                    }
                    val state = region.asJsonObject["state"].let {
                        if (it != null && it.isJsonNull) { null } else { it }}
                    if (state != null) {
                        alumniProfile.location = alumniProfile.location + state.asString + ", "
                    }
                    val country = region.asJsonObject["country"].let {
                        if (it != null && it.isJsonNull) { null } else { it }}
                    if (country != null) {
                        alumniProfile.location = alumniProfile.location + country.asString
                    }
                }
                val industry = jsonObj.asJsonObject["industry"].let {
                    // Industry is kept only if it is a JSON string; numbers, objects, arrays and
                    // JSON null all become null.
                    if (it != null && (!it.isJsonPrimitive || !it.asJsonPrimitive.isString)) { null } else { it }}
                var strIndustry: String? = null
                if (industry != null) {
                    strIndustry = industry.asString
                    alumniProfile.industry = strIndustry
                }
                val currentPosition = jsonObj.asJsonObject["title"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                var strJobTitleAndIndustry: String? = strIndustry
                if (currentPosition != null) {
                    val strTitle = currentPosition.asString
                    alumniProfile.title = strTitle
                    // A blank industry or the exact text "null" counts as absent; the comparison
                    // is case-sensitive, so "NULL" is kept as text.
                    if (strJobTitleAndIndustry != null && !strJobTitleAndIndustry.isBlank() && !strJobTitleAndIndustry.equals("null", false)) {
                        strJobTitleAndIndustry = "$strJobTitleAndIndustry | $strTitle"
                    } else {
                        strJobTitleAndIndustry = strTitle
                    }
                }
                val company = jsonObj.asJsonObject["company"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                if (company != null) {
                    val strCompany = company.asString
                    alumniProfile.company = strCompany
                    if (strJobTitleAndIndustry != null && !strJobTitleAndIndustry.isBlank() && !strJobTitleAndIndustry.equals("null", false)) {
                        strJobTitleAndIndustry = "$strJobTitleAndIndustry at $strCompany"
                    } else {
                        strJobTitleAndIndustry = strCompany
                    }
                }
                // Combined line, for example industry "Finance", title "Analyst", company "Acme"
                // gives "Finance | Analyst at Acme"; with no industry it is "Analyst at Acme", and
                // with only a company it is "Acme".
                alumniProfile.positionCompany = strJobTitleAndIndustry
                val imgUrl = jsonObj.asJsonObject["image_url"].let {
                    if (it != null && it.isJsonNull) { null } else { it }}
                if (imgUrl != null) {
                    alumniProfile.strImgUrl = imgUrl.asString
                }
                directoryProfileObjects.add(alumniProfile)
            }
        } catch (err: JSONException) {
        }
        return directoryProfileObjects
    }

    /**
     * Called on the main thread from mappingResponse. It re-enables searching, records the next
     * URL if none is stored, and installs the adapter's load-more listener.
     */
    fun nextRequest(resultAllLinks: JsonElement) {
        if (newSubmit) {
            newSubmit = false
        }
        if (resultAllLinks != null) {
            val next = resultAllLinks.asJsonObject["next"].let {
                if (it != null && it.isJsonNull) { null } else { it }}
            if (next != null) {
                // An existing URL is not overwritten, so after a reset the value comes from this
                // response.
                if (nextDirectoryPageUrl == null) {
                    try {
                        nextDirectoryPageUrl = next.asString
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        directoryProfilesAdapter?.let { adapter ->
            adapter.setOnLoadMoreListener(object : OnLoadMoreListener {
                // The null loading row is appended before checking for a next URL. When there is
                // none, only the indicator is hidden.
                override fun onLoadMore(progressIndicator: ProgressBar?) {
                    // null item acts as the loading row
                    directoryProfileObjects?.let { list ->
                        list.add(null)
                        val directoryObjectLength: Int = list.size
                        adapter.notifyItemInserted(directoryObjectLength - 1)
                    }

                    //Load data
                    val nextPageUrl = nextDirectoryPageUrl
                    if (nextPageUrl != null) {
                        progressIndicator?.visibility = View.VISIBLE
                        scope.launch(Dispatchers.IO) {
                            val token = token ?: return@launch
                            try {
                                val resNextRequest: retrofit2.Response<JsonObject>? = networkUtils?.getNextRequest(
                                    nextPageUrl)
                                if (resNextRequest != null) {
                                    // Statuses outside 200 and 400 through 500 are ignored here,
                                    // and the loading row stays in the list.
                                    when(resNextRequest.code()) {
                                        200 -> onNextRequestSuccess(resNextRequest)
                                        in 400..500 -> onRequestFailure(resNextRequest, token, deviceId)
                                    }
                                }
                            } catch (e: Exception) {
                                println(e.toString())
                                logOut(token, deviceId)
                            }
                        }
                    } else {
                        progressIndicator?.visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * Parses the error body as JSON and shows the title and detail of the first entry in "errors".
     * For example, {"errors":[{"title":"T","detail":"D"}]} shows "T, D". It then logs out whether
     * or not a message was found.
     */
    fun onRequestFailure(res: retrofit2.Response<JsonObject>, token: String?, deviceId: String?) {
        val gson = Gson()
        val errData: JsonElement? =
            gson.fromJson(res.errorBody()?.string(), JsonElement::class.java).asJsonObject["errors"].let {
                if (it != null && it.isJsonNull) { null } else { it }}.let { it?.asJsonArray?.get(0) }
        if (errData != null) {
            showErrorMessage(errData)
        }
        logOut(token, deviceId)
    }

    /**
     * A toast appears only when both title and detail are present and non-null; it is shown on the
     * main thread because callers run on IO.
     */
    private fun showErrorMessage(errData: JsonElement?) {
        errData.let {
            if (it != null && it.isJsonNull) { null } else { it } }
            ?. let { errData ->
                val strErrTitle =
                    errData.asJsonObject["title"].let {
                        if (it != null && it.isJsonNull) { null } else { it }.let {
                                it?.asString } }
                val strErrDetail =
                    errData.asJsonObject["detail"].let {
                        if (it != null && it.isJsonNull) { null } else { it }.let {
                                it?.asString } }
                if (strErrTitle != null && strErrDetail != null) {
                    scope.launch(Dispatchers.Main) {
                        Toast.makeText(context, "$strErrTitle, $strErrDetail", Toast.LENGTH_LONG).show()
                    }
                }
            }
    }

    /**
     * Runs two independent tasks with no ordering between them. The server logout runs on IO and
     * only when deviceId is known, while local cleanup on the disk executor clears cookies,
     * deletes the user and opens IntroWelcomeActivity.
     */
    fun logOut(token: String?, deviceId: String?) {
        scope.launch(Dispatchers.IO) {
            if (deviceId != null) {
                networkUtils?.mobileLogout(token!!, deviceId)
            }
        }
        val executors = AppExecutors.getInstance()
        executors?.diskIO()?.execute {
            if (context != null) {
                networkUtils?.clearCookies()
                userDao?.delete()
                // The host context must be an Activity, since it is cast and finished after the
                // intro screen is started.
                context!!.startActivity(Intent(context, IntroWelcomeActivity::class.java))
                (context as Activity?)!!.finish()
            }
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        /**
         * param1 is stored under ARG_PARAM1 and becomes the token read in onCreate and on each
         * submit; param2 is not put in the bundle.
         */
        fun newInstance(param1: String?, param2: String?): DirectoryFragment {
            val fragment = DirectoryFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            fragment.arguments = args
            return fragment
        }
    }
}
