/*
 * Loads one web page into a WebView with JavaScript turned on. The loading indicator shows until
 * the page reports full progress, and a network toast appears when the page itself fails to load.
 * Subclasses change only the page, through pageUrl, which onCreate reads once at its end.
 */
package edu.duke.alumni.dukealumni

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

import edu.duke.alumni.dukealumni.utilities.NetworkUtils

/**
 * Shows the member's profile edit page of the check-in service. The WebView shares the cookies set
 * at sign-in, so the page opens already signed in.
 */
open class EditProfileActivity : AppCompatActivity() {

    /** The page this screen shows. */
    protected open val pageUrl: String
        get() = NetworkUtils.ALUMNI_CHECKIN_BASE_URL + "profile/edit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_page)

        // set up progress bar visibility
        val progressView = findViewById<ProgressBar>(R.id.pb_loading_indicator)
        progressView.visibility = View.VISIBLE

        val webView = findViewById<WebView>(R.id.web_view)

        // add webchrome client to handle progress loading bar update
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The indicator is shown again on every update below 100, so a new load after a
                // finished one brings it back; 100 hides it.
                progressView.visibility = View.VISIBLE
                if (newProgress == 100) {
                    progressView.visibility = View.INVISIBLE
                }
            }
        }

        // show the network toast when the page fails to load
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Failures of images, scripts and other parts of a page are ignored; only the page
                // itself raises the toast.
                if (!request.isForMainFrame) return
                Toast.makeText(
                    baseContext,
                    getString(R.string.network_connection_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        webView.settings.javaScriptEnabled = true

        // Loaded after both clients are set, so the first progress and error callbacks reach them.
        webView.loadUrl(pageUrl)
    }
}
