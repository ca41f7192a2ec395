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

/**
 * Shows the association's benefits and discounts page in a WebView.
 */
class BenefitsDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_benefits_details)

        // set up progress bar visibility
        val progressView = findViewById<View>(R.id.pb_loading_indicator) as ProgressBar
        progressView.visibility = View.VISIBLE

        val benefitsWebView = findViewById<View>(R.id.benefits_webview) as WebView

        // add webchrome client to handle progress loading bar update
        benefitsWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressView.visibility = View.VISIBLE
                if (newProgress == 100) {
                    progressView.visibility = View.INVISIBLE
                }
            }
        }

        // show the network toast when the page itself fails to load
        benefitsWebView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) {
                    Toast.makeText(
                        baseContext,
                        getString(R.string.network_connection_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        benefitsWebView.settings.javaScriptEnabled = true

        // load the benefits and discounts page
        benefitsWebView.loadUrl(BENEFITS_URL)
    }

    companion object {
        private const val BENEFITS_URL = "https://alumni-association.example/benefits"
    }
}
