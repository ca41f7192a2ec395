/*
 * Runs the settings screen. It has one list row that turns a proximity alert around the Alumni
 * Center on or off, and buttons that open email, benefits, the discount code and the privacy
 * policy, plus a logout link. onCreate reads the token from the arguments and loads the stored
 * user on the disk executor, which fills deviceId in the background. onCreateView then wires every
 * view. Each network-bound action first refreshes the NetworkUtils flags and shows networkAlert
 * when neither Wi-Fi nor mobile is connected. Logout runs the server call on a coroutine and
 * clears local data on the disk executor.
 */
package edu.duke.alumni.dukealumni

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.discount.DiscountCodeActivity
import edu.duke.alumni.dukealumni.utilities.NetworkUtils
import edu.duke.alumni.dukealumni.utilities.SettingsListAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * SettingsFragment displays user saved preferences and settings
 */
class SettingsFragment : Fragment() {

    // Network connection
    var networkUtils: NetworkUtils? = null

    // UI elements
    private var openSans: Typeface? = null
    private var mLoadingIndicator: ProgressBar? = null
    private var contactInfo: TextView? = null
    private var logout: TextView? = null
    private var benefitsButton: Button? = null
    private var myDiscountButton: Button? = null
    private var privacyPolicyButton: Button? = null
    /**
     * Filled only by the disk task in onCreate, so it is null until that task ends; logOut then
     * skips the server logout call.
     */
    private var deviceId: String? = null

    // User information
    private var user: User? = null

    /**
     * Backs the ListView adapter built in onCreateView; the single entry is appended there.
     */
    private val settings = ArrayList<String>()
    private var token: String? = null
    private var daaDatabase: DaaDatabase? = null
    private var userDao: UserDao? = null

    //coroutines
    private val job = Job()
    /**
     * Tied to the main dispatcher through job; logOut moves its network work onto Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkUtils = NetworkUtils()
        daaDatabase = context?.let { DaaDatabase.getInstance(it) }
        userDao = daaDatabase?.userDao()
        // Arguments exist only when the fragment was built through newInstance or given a bundle;
        // otherwise token stays null and both the discount and logout listeners do nothing.
        if (arguments != null) {
            token = arguments?.getString(param_token)
            // user and deviceId are written from the executor thread, so code on the main thread
            // can still see them as null right after creation.
            AppExecutors.getInstance()?.diskIO()?.execute {
                user = userDao?.user
                deviceId = user?.strDeviceId
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the View for this fragment
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        // find views
        contactInfo = rootView.findViewById<TextView>(R.id.daa_contact_info)
        mLoadingIndicator = rootView.findViewById<ProgressBar>(R.id.pb_loading_indicator)
        logout = rootView.findViewById<TextView>(R.id.logout)
        benefitsButton = rootView.findViewById<Button>(R.id.benefits_button)
        myDiscountButton = rootView.findViewById<Button>(R.id.discount_button)
        privacyPolicyButton = rootView.findViewById<Button>(R.id.privacy_policy_button)

        // set custom open sans font for parts of ui
        openSans = Typeface.createFromAsset(context?.assets, "fonts/OpenSans-Regular.ttf")
        contactInfo?.typeface = openSans

        // settings items for the list
        settings.add("Allow Alumni Center Experience")
        val lv = rootView.findViewById<ListView>(R.id.settings_list)
        // scanAllowed is handed over as a (Boolean) -> Unit callback, which lets the list row
        // start or stop the location alert without holding a reference to the fragment.
        lv.adapter = context?.let { SettingsListAdapter(it, R.layout.settings_list_item, settings, ::scanAllowed) }


        // listeners
        contactInfo?.setOnClickListener {
            networkUtils?.let {netUtils ->
                // check for network connection
                context?.let {netUtils.updateConnectedFlags(it) }
                // A connection on either network is enough; the flags come from the
                // updateConnectedFlags call just above.
                if (netUtils.isWifiConnected || netUtils.isMobileConnected) {
                    // connected to network, intent to open email to the help address
                    val requestCardIntent = Intent(Intent.ACTION_SENDTO)
                    // The empty mailto: URI limits ACTION_SENDTO to email apps, and the recipient
                    // comes from EXTRA_EMAIL as a String array.
                    requestCardIntent.data = Uri.parse("mailto:")
                    requestCardIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(DAA_HELP_EMAIL))
                    // Verify that the intent will resolve to an activity
                    val resolvedIntent = context?.packageManager?.let { requestCardIntent.resolveActivity(it) }
                    // With no handling app, resolveActivity returns null and the click is ignored,
                    // so startActivity never throws ActivityNotFoundException.
                    if (resolvedIntent != null) {
                        startActivity(requestCardIntent)
                    }
                } else {
                    // no connection, alert
                    activity?.let {netUtils.networkAlert(it) }
                }
            }
        }

        benefitsButton?.setOnClickListener {
            networkUtils?.let {netUtils ->
                // check for network connection
                context?.let {netUtils.updateConnectedFlags(it) }
                if (netUtils.isWifiConnected || netUtils.isMobileConnected) {
                    // connected to network, start benefits and discounts intent/activity
                    val benefitsDetailsIntent = Intent(context, BenefitsDetailsActivity::class.java)
                    startActivity(benefitsDetailsIntent)
                } else {
                    // no connection, alert
                    activity?.let {netUtils.networkAlert(it) }
                }
            }
        }

        myDiscountButton?.setOnClickListener {
            networkUtils?.let {netUtils ->
                // check for network connection
                context?.let {netUtils.updateConnectedFlags(it) }

                // With a null token the click does nothing at all, with no network alert either,
                // even when offline.
                token?.let {
                    if (netUtils.isWifiConnected || netUtils.isMobileConnected) {
                        // connected to network, display discount code
                        Log.d("AlumniSetting", "discount button pressed")
                        val discountCodeIntent = Intent(context, DiscountCodeActivity::class.java)
                        val tokenBundle = Bundle()
                        // The token goes under "token_param", a key separate from the fragment's
                        // own "token" argument key.
                        tokenBundle.putString("token_param", it)
                        discountCodeIntent.putExtras(tokenBundle)
                        startActivity(discountCodeIntent)
                    } else {
                        // no connection, alert
                        activity?.let {netUtils.networkAlert(it) }
                    }
                }
            }
        }

        privacyPolicyButton?.setOnClickListener {
            networkUtils?.let { netUtils ->
                context?.let { context ->
                    // check for network connection
                    netUtils.updateConnectedFlags(context)
                    if (netUtils.isWifiConnected || netUtils.isMobileConnected) {
                        // connected to network, open Chrome Tabs activity with privacy policy
                        val builder = CustomTabsIntent.Builder()
                        val customTabsIntent = builder.build()
                        // Opens the page in a Custom Tab from the fragment's context, which the
                        // surrounding let has already checked is non-null.
                        customTabsIntent.launchUrl(context, Uri.parse("https://alumni-association.example/privacy-policy"))
                    } else {
                        // no connection, alert
                        activity?.let { netUtils.networkAlert(it) }
                    }
                }
            }
        }

        // Logout needs a token; the device id may still be null and is passed on as it is.
        logout?.setOnClickListener {
            token?.let {token ->
                logOut(token, deviceId)
            }
        }

        return rootView
    }

    /**
     * Starts or stops watching for the Alumni Center. Without location permission it is asked for
     * first, and the alert is added once it is granted.
     */
    private fun scanAllowed(allowed: Boolean) {
        val context = context ?: return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The request code (0) and target intent are the same on every call, so removal finds the
        // same PendingIntent that addProximityAlert registered. For example, switching on and then
        // off cancels the one alert that was added.
        val alert = PendingIntent.getBroadcast(context, 0, Intent(context, AlumniCenterReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        if (!allowed) {
            locationManager.removeProximityAlert(alert)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // The fragment's requestPermissions sends the answer to onRequestPermissionsResult
            // below, which calls this method again with true once access is granted.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        } else {
            // An expiration of -1 keeps the alert with no time limit until removeProximityAlert is
            // called.
            locationManager.addProximityAlert(AlumniCenterReceiver.LATITUDE, AlumniCenterReceiver.LONGITUDE,
                AlumniCenterReceiver.RADIUS, -1, alert)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // firstOrNull turns an empty result array, as returned for a cancelled request, into a
        // denial, so nothing is registered.
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            scanAllowed(true)
        }
    }

    /**
     * Calls APIs to log out, delete database, and intent to Intro Welcome Activity
     */
    private fun logOut(token: String, thisDeviceId: String?) {
        //logout of user services
        scope.launch(Dispatchers.IO) {
            // The server logout is sent only when a device id was loaded. The local data is
            // cleared either way.
            thisDeviceId?.let { id ->
                networkUtils?.let { netUtils ->
                    netUtils.mobileLogout(token, id)
                }
            }
        }
        //delete database
        AppExecutors.getInstance()?.diskIO()?.execute {
            // If the fragment is already detached, context is null and this block skips the cookie
            // clearing, the user deletion and the navigation. The cast below expects the host
            // context to be an Activity.
            context?.let { cont->
                networkUtils?.clearCookies()
                userDao?.delete()
                //navigate to intro welcome activity
                val welcomeIntent = Intent(cont, IntroWelcomeActivity::class.java)
                cont.startActivity(welcomeIntent)
                (cont as Activity).finish()
            }
        }
    }


    companion object {

        // Argument key for the token
        private const val param_token = "token"
        private const val REQUEST_LOCATION = 1
        private const val DAA_HELP_EMAIL = "help@alumni-association.example"

        /**
         * Use this factory method to create a new instance of this fragment
         * using the provided parameters.
         *
         * @param param1 Current token.
         * @return A new instance of fragment SettingsFragment.
         */
        fun newInstance(param1: String?): SettingsFragment {
            // The token is stored under param_token, the same key onCreate reads it back from.
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putString(param_token, param1)
            fragment.arguments = args
            return fragment
        }

    }

}
