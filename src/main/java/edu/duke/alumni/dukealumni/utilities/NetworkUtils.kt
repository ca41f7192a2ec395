/*
 * Wraps the app's network access: Android connectivity flags, a blocking no-network dialog,
 * WebView cookie clearing, a device-id URL builder, and suspend functions that call the check-in
 * REST service through Retrofit. Each suspend function builds a new Gson and Retrofit client
 * against ALUMNI_CHECKIN_BASE_URL, creates the matching service interface, enqueues the call and
 * bridges the callback into the coroutine with suspendCoroutine. Six of them resume with the raw
 * Response, so callers check status and body themselves, and rethrow transport failures at the
 * call site. Arrival and departure instead resume with text. The state shared by all callers is
 * the two connectivity flags on the singleton from the companion object.
 */
package edu.duke.alumni.dukealumni.utilities

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.net.MalformedURLException
import java.net.URL

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkUtils {

    /**
     * Holds the result of the last updateConnectedFlags call only; both flags stay false until it
     * runs.
     */
    var isWifiConnected: Boolean = false
    var isMobileConnected: Boolean = false

    /**
     * The active network's type is compared with two distinct constants, so at most one flag ends
     * up true. A connected network of another type leaves both false.
     */
    fun updateConnectedFlags(c: Context) {
        val connMgr = c
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeInfo = connMgr.activeNetworkInfo
        // A null activeNetworkInfo means there is no default network, which is treated the same as
        // disconnected.
        if (activeInfo != null && activeInfo.isConnected) {
            isWifiConnected = activeInfo.type == ConnectivityManager.TYPE_WIFI
            isMobileConnected = activeInfo.type == ConnectivityManager.TYPE_MOBILE

        } else {
            isWifiConnected = false
            isMobileConnected = false
        }
    }

    /**
     * Because setCancelable(false) is set, back presses and outside taps do not close the dialog.
     * Only the OK button dismisses it.
     */
    fun networkAlert(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("No Network Connection")
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

        val alert = builder.create()
        alert.show()

    }

    /**
     * removeAllCookies runs asynchronously and, with a null callback, gives no result. flush then
     * writes the cookie store's current state to persistent storage.
     */
    fun clearCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    /**
     * appendQueryParameter percent-encodes the id. For example, "abc 1" gives
     * ALUMNI_CHECKIN_MOBILE_TOKEN_CREATE_URL followed by "?mobile_device=abc%201".
     */
    fun buildDeviceIdUrl(uniqueID: String): String {
        val buildUpon = Uri.parse(ALUMNI_CHECKIN_MOBILE_TOKEN_CREATE_URL).buildUpon()
                .appendQueryParameter(PARAM_MOBILE_DEVICE_ID, uniqueID).build()

        var url: URL? = null
        try {
            url = URL(buildUpon.toString())
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        return url.toString()
    }

    /**
     * The token is passed to the service twice, as its own argument and inside the params map
     * together with the device id. A non-2xx reply still resumes normally as a Response.
     */
    suspend fun mobileLogout(mobileToken: String, deviceId: String): Response<JsonObject> = suspendCoroutine { continuation ->
        val params = mapOf(PARAM_MOBILE_TOKEN to mobileToken, PARAM_MOBILE_DEVICE_ID to deviceId)
        // A fresh Gson and Retrofit pair is built on every call, and nothing is cached between
        // requests. IDENTITY keeps JSON field names exactly as they are.
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(MobileLogoutService::class.java)
        val call = service.mobileLogout(mobileToken, params)
        // enqueue sends the request asynchronously. Exactly one callback fires, and it resumes the
        // suspended caller once, either with the response or by throwing the failure.
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resumeWithException(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response)
            }
        })
    }

    suspend fun getMyCard(mobileToken: String): Response<JsonObject> = suspendCoroutine { continuation ->
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(MyCardService::class.java)
        val call = service.getMyCard(mobileToken)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resumeWithException(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response)
            }
        })
    }

    /**
     * The free-text query travels under the filter[query] key next to the token, and both are
     * given to the service as one map.
     */
    suspend fun getAlumniDirectory(mobileToken: String, query: String) : Response<JsonObject>
            = suspendCoroutine { continuation ->
        val params = mapOf(PARAM_MOBILE_TOKEN to mobileToken, PARAM_FILTER_QUERY to query)
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(AlumniDirectoryService::class.java)
        val call = service.getAlumniDirectory(params)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resumeWithException(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response)
            }
        })
    }

    /**
     * The uri string is handed to NextRequestService unchanged. Otherwise this works like the
     * other Response-returning calls.
     */
    suspend fun getNextRequest(uri: String): Response<JsonObject> = suspendCoroutine { continuation ->
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(NextRequestService::class.java)
        val call = service.getNextRequest(uri)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resumeWithException(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.e("1111","2")
                continuation.resume(response)
            }
        })
    }

    /**
     * Builds the filter map before enqueueing. The groups filter takes precedence over location,
     * and location is used only when both coordinates are present.
     */
    suspend fun getEvents(mobileToken: String, group_ids: String?, lat: String?, lng: String?,
                          end_date: String?) : Response<JsonObject>
            = suspendCoroutine { continuation ->
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        // Default case: only the token and end date are sent. For example, group_ids=null,
        // lat="1", lng=null keeps this map, because one coordinate alone is ignored.
        var params = mapOf(PARAM_MOBILE_TOKEN to mobileToken, PARAM_FILTER_END_DATE to end_date)
        if(group_ids != null) {
            // With group_ids="3", lat="1" and lng="2", this branch wins and the coordinates are
            // dropped.
            params = mapOf(PARAM_MOBILE_TOKEN to mobileToken, PARAM_FILTER_GROUPS to group_ids,
                    PARAM_FILTER_END_DATE to end_date)
        } else if(lat != null && lng != null){
            params = mapOf(PARAM_MOBILE_TOKEN to mobileToken, PARAM_FILTER_LOCATION_LAT to lat,
                    PARAM_FILTER_LOCATION_LON to lng, PARAM_FILTER_END_DATE to end_date)
        }
        val service = retrofit.create(EventService::class.java)
        val call = service.getEvents(params)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resumeWithException(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response)
            }
        })
    }

    /**
     * Never throws on transport failure; it shows a toast and resumes with the throwable's text.
     * On any HTTP reply it resumes with Response.toString(), which describes the status line and
     * URL rather than the body.
     */
    suspend fun postUserArrival(mobileToken: String, context: Context): String
            = suspendCoroutine { continuation ->
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(ArrivalService::class.java)
        val call = service.postUserArrival(mobileToken)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The toast is the only user-facing signal of failure, and the caller still
                // receives a string.
                Toast.makeText(context, "Failed to communicate with Alumni Network", Toast.LENGTH_SHORT).show()
                continuation.resume(t.toString())
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response.toString())
            }
        })
    }

    /**
     * Same contract as postUserArrival, except that no toast is shown, so a failure is visible
     * only in the returned text.
     */
    suspend fun postUserDeparture(mobileToken: String, context: Context): String
            = suspendCoroutine { continuation ->
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(DepartService::class.java)
        val call = service.postUserDeparture(mobileToken)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resume(t.toString())
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response.toString())
            }
        })
    }

    /**
     * Fetches the discount data for the token and returns the raw Response in the same way as
     * getMyCard.
     */
    suspend fun getMyDiscount(mobileToken: String) : Response<JsonObject> = suspendCoroutine { continuation ->
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val retrofit = Retrofit.Builder()
                .baseUrl(ALUMNI_CHECKIN_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        val service = retrofit.create(MyDiscountService::class.java)
        val call = service.getMyDiscount(mobileToken)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                continuation.resumeWithException(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                continuation.resume(response)
            }
        })
    }

    companion object {
        /**
         * Retrofit requires a base URL ending in "/"; relative service paths resolve against it.
         * It is the setting checkin.base.url (a system property, read once) where one is given.
         */
        val ALUMNI_CHECKIN_BASE_URL: String = System.getProperty("checkin.base.url", "https://checkin-service.example/")
        val ALUMNI_CHECKIN_MOBILE_TOKEN_CREATE_URL = ALUMNI_CHECKIN_BASE_URL + "shib/mobile_tokens/create"
        const val HEADER_MOBILE_TOKEN = "mobile-token"
        const val PARAM_PROFILES_PATH = "v1/profiles"
        const val PARAM_TOKENS_PATH = "v1/tokens/"
        const val PARAM_ARRIVE_PATH = "arrive"
        const val PARAM_DEPART_PATH = "depart"
        const val PARAM_DEACTIVATE_PATH = "deactivate"
        const val PARAM_MY_CARD_QUERY = "v1/cards/my"
        const val PARAM_MOBILE_TOKEN = "mobile_token"
        const val PARAM_MOBILE_DEVICE_ID = "mobile_device"
        const val PARAM_EVENTS_QUERY = "v1/events"
        const val PARAM_DISCOUNT_QUERY = "v1/cards/discount"
        const val PARAM_WALL_INTERACTIONS = "v1/wall_interactions/"
        /**
         * Bracketed keys name nested filter fields. getEvents and getAlumniDirectory use them as
         * map keys alongside mobile_token.
         */
        const val PARAM_FILTER_GROUPS = "filter[group_ids]"
        const val PARAM_FILTER_LOCATION_LAT = "filter[location][lat]"
        const val PARAM_FILTER_LOCATION_LON = "filter[location][lon]"
        const val PARAM_FILTER_QUERY = "filter[query]"
        const val PARAM_FILTER_END_DATE = "filter[end_date]"

        private const val VERSION = "v1"

        // For Singleton instantiation
        private val LOCK = Any()
        /**
         * Created lazily on the first read of instance and kept for the life of the process.
         */
        private var sInstance: NetworkUtils? = null
        val instance: NetworkUtils
            /**
             * The getter is synchronized on the companion, so concurrent first reads create one
             * object. Every later read returns that same object, which means the connectivity
             * flags are shared by all callers.
             */
            @Synchronized get() {
                if (sInstance == null) {
                    synchronized(LOCK) {
                        sInstance = NetworkUtils()
                    }
                }
                return sInstance!!
            }
    }
}
