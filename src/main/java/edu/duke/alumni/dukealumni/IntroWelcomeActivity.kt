/*
 * Shows the welcome layout and wires its sign-in button. Each tap refreshes the connection flags
 * of NetworkUtils, then starts ShibLoginActivity when Wi-Fi or mobile data is up, or shows the
 * network alert otherwise.
 */
package edu.duke.alumni.dukealumni

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import edu.duke.alumni.dukealumni.utilities.NetworkUtils

/**
 * Welcome screen shown while no one is signed in. The sign-in button opens ShibLoginActivity when
 * a network is available, and the network alert otherwise.
 */
class IntroWelcomeActivity : AppCompatActivity() {

    private var networkUtils: NetworkUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_welcome)

        networkUtils = NetworkUtils()

        val signInButton = findViewById<Button>(R.id.sign_in_button)
        signInButton.setOnClickListener {
            networkUtils?.let { netUtils ->
                // check for network connection on every tap
                netUtils.updateConnectedFlags(this)
                if (netUtils.isWifiConnected || netUtils.isMobileConnected) {
                    startActivity(Intent(this, ShibLoginActivity::class.java))
                } else {
                    // no connection, alert
                    netUtils.networkAlert(this)
                }
            }
        }
    }
}
