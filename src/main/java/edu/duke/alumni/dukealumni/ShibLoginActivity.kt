package edu.duke.alumni.dukealumni

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.NetworkUtils

import java.util.UUID

class ShibLoginActivity : AppCompatActivity() {

    private var mUrl: String? = null
    private var uniqueID: String? = null
    private var user: User? = null
    private var networkUtils: NetworkUtils? = null
    internal var daaDatabase: DaaDatabase? = null
    internal var userDao: UserDao? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shib_login)

        // set up progress bar visibility
        val progressView = findViewById<ProgressBar>(R.id.pb_loading_indicator)
        progressView.visibility = View.VISIBLE

        //create unique id for user device ID
        uniqueID = UUID.randomUUID().toString()

        //set up userDAO
        daaDatabase = DaaDatabase.getInstance(baseContext)
        userDao = daaDatabase?.userDao()

        // get network connection
        networkUtils = NetworkUtils()

        //add user to db
        AppExecutors.getInstance()?.diskIO()?.execute {
            // This writes row id 1 with the new device id, while the URL below is built at once
            // from the same id without waiting for the write.
            userDao?.addUser(
                User(
                    1, uniqueID, "", "", "", "",
                    "", "", "", "", "", "",
                    "show", "", -1, "deny"
                )
            )
            //get user from db
            user = userDao?.user
        }

        val shibWebView = findViewById<WebView>(R.id.shib_webview)
        uniqueID?.let { id ->
            mUrl = networkUtils?.buildDeviceIdUrl(id)
        }

        // create Java to JS interface; it takes user data from the check-in service's pages only
        val webAppInterface = WebAppInterface(this)
        shibWebView.addJavascriptInterface(webAppInterface, "htmlData")

        // add webchrome client to handle progress loading bar update
        shibWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressView.visibility = View.VISIBLE
                // The bar reappears on every progress update and hides only when a load reaches
                // 100.
                if (newProgress == 100) {
                    progressView.visibility = View.INVISIBLE
                }
            }
        }

        // get error from network/webview for bad URL
        shibWebView.webViewClient = object : WebViewClient() {
            // This overload runs for any failed resource on the page. Only a failed main page
            // shows a toast and starts the welcome screen again.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                if (!request.isForMainFrame) return
                Toast.makeText(
                    baseContext,
                    getString(R.string.network_connection_error),
                    Toast.LENGTH_SHORT
                ).show()
                // create intent to return to intro welcome activity
                baseContext?.let {
                    val intent = Intent(baseContext, IntroWelcomeActivity::class.java)
                    startActivity(intent)
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                webAppInterface.pageUrl = url
            }

            // pass the check-in token from the page to the JS interface
            override fun onPageFinished(view: WebView, url: String) {
                // This runs after every page load. On pages without that element, the script
                // throws and setUserData is not called.
                view.loadUrl("javascript:htmlData.setUserData(document.getElementById('duke_alumni_checkin_token').innerHTML)")
            }
        }

        // start from a blank page
        shibWebView.loadData("", "text/html", null)

        // JavaScript must be enabled before the login URL loads, or the javascript: call in
        // onPageFinished has no effect.
        shibWebView.settings.javaScriptEnabled = true
        shibWebView.settings.loadWithOverviewMode = true
        shibWebView.settings.useWideViewPort = true
        shibWebView.settings.userAgentString = "Android' + 'Chrome/[.0-9]* Mobile"

        // load the device id login url
        mUrl?.let { shibWebView.loadUrl(it) }
    }
}
