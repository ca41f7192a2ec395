/*
 * Starts the app's main screen only for a user who has a stored token, and otherwise hands off to
 * the intro screen. onCreate reads the user from the local database on the disk executor. If no
 * token is found, it starts IntroWelcomeActivity and finishes. If a token is found, it posts back
 * to the main thread to inflate the layout, show MyCardFragment and attach the bottom-navigation
 * listener. That listener then swaps fragments in frame_layout, passes each one the token, and
 * recolours the buttons through updateSelectedBtn.
 */
package edu.duke.alumni.dukealumni

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.BottomNavigationViewHelper
import edu.duke.alumni.dukealumni.utilities.NetworkUtils

class MainActivity: AppCompatActivity() {
    /**
     * Stays null until the disk task finds a token; it is assigned before the main-thread post, so
     * every fragment built afterwards receives it.
     */
    private var strToken: String? = null

    private var user: User? = null
    /**
     * -1 means no tab has been tapped yet; it changes only when one of the four known item ids is
     * matched.
     */
    private var selectedId = -1

    // the maintained networkUtils object
    private var networkUtils: NetworkUtils? = null

    // maintains a DaaDatabase object
    private var daaDatabase: DaaDatabase? = null

    // maintains a userDao object and uses this object to access the database
    private var userDao: UserDao? = null

    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            var selectedFragment: Fragment? = null
            var performTransaction = false
            // Takes one snapshot of the token so every branch passes the same value.
            val strToken = strToken
            when (item.itemId) {
                R.id.navigation_card -> {
                    selectedFragment =
                        MyCardFragment.newInstance(strToken)
                    performTransaction = true
                    selectedId = R.id.navigation_card
                }
                R.id.navigation_directory -> {
                    selectedFragment =
                        DirectoryFragment.newInstance(strToken, strToken)
                    performTransaction = true
                    selectedId = R.id.navigation_directory
                }
                R.id.navigation_events -> {
                    selectedFragment =
                        EventsFragment.newInstance(strToken)
                    performTransaction = true
                    selectedId = R.id.navigation_events
                }
                R.id.navigation_settings -> {
                    selectedFragment =
                        SettingsFragment.newInstance(strToken)
                    performTransaction = true
                    selectedId = R.id.navigation_settings
                }
            }

            // update the background for the selected button
            if (selectedId > -1) {
                // For an unrecognised item id, this repaints the previously selected button, or
                // does nothing while selectedId is still -1.
                updateSelectedBtn(selectedId)
            }
            if (performTransaction && selectedFragment != null) {
                val transaction =
                    supportFragmentManager.beginTransaction()
                // begin fragment transaction
                transaction.replace(R.id.frame_layout, selectedFragment)
                transaction.commit()
            }
            // Returning true lets the navigation view mark the tapped item as selected, even when
            // no fragment was swapped.
            true
        }

    /**
     * Resets all four buttons to the dark colour and then paints only the chosen one white. It
     * must run after activity_main is set, because it looks up views by id, and selectedId must be
     * one of the views in that layout.
     */
    fun updateSelectedBtn(selectedId: Int) {
        // uncheck all buttons
        findViewById<View>(R.id.navigation_card).setBackgroundColor(
            Color.parseColor("#001A57")
        )
        findViewById<View>(R.id.navigation_directory).setBackgroundColor(
            Color.parseColor("#001A57")
        )
        findViewById<View>(R.id.navigation_events).setBackgroundColor(
            Color.parseColor("#001A57")
        )
        findViewById<View>(R.id.navigation_settings).setBackgroundColor(
            Color.parseColor("#001A57")
        )
        // color selected button white
        val selectedBtn = findViewById<View>(selectedId)
        selectedBtn.setBackgroundColor(Color.WHITE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes the launching intent through onNewIntent before any database work starts.
        onNewIntent(intent)

        // Fetch stored user token
        daaDatabase = DaaDatabase.getInstance(baseContext)
        // userDao is left null when no database instance is returned; the disk task then treats
        // that case as "not logged in".
        userDao = if (daaDatabase != null) {
            daaDatabase!!.userDao()
        } else null

        networkUtils = NetworkUtils()

        val executorInstance = AppExecutors.getInstance()
        if (executorInstance != null) {
            val diskIO = executorInstance.diskIO()
            // The database read runs off the main thread; all of the screen setup below happens
            // only inside this task.
            diskIO?.execute {
                user = if (userDao != null) {
                    userDao!!.user
                } else null
                // No stored user, or a user without a token, sends the app to the intro screen;
                // return@execute stops the task so the main layout is never inflated.
                if (user == null || user!!.strUsrToken == null) {
                    // User must not be logged in
                    // Start IntroWelcomeActivity
                    startActivity(Intent(baseContext, IntroWelcomeActivity::class.java))
                    finish()
                    return@execute
                }
                // User token was found in local database, read it
                strToken = if (userDao != null) {
                    // The token comes from a second query rather than from the user fetched above.
                    userDao!!.user?.strUsrToken
                } else null
                val appExecutorInstance = AppExecutors.getInstance()
                if (appExecutorInstance != null) {
                    val mainThread = appExecutorInstance.mainThread()
                    // Views and fragment transactions must be touched on the main thread, so the
                    // UI setup is posted here.
                    mainThread?.execute {
                        setContentView(R.layout.activity_main)
                        val selectedFragment =
                            MyCardFragment.newInstance(strToken)
                        val transaction =
                            supportFragmentManager.beginTransaction()
                        // begin fragment transaction
                        transaction.replace(R.id.frame_layout, selectedFragment)
                        transaction.commit()

                        // set up the card button and the bottom navigation
                        findViewById<View>(R.id.navigation_card)
                            .setBackgroundColor(Color.WHITE)
                        val navigation =
                            findViewById<BottomNavigationView>(R.id.navigation)
                        BottomNavigationViewHelper.disableShiftMode(navigation)
                        // The listener is attached only after the layout and the first fragment
                        // exist.
                        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
                    }
                }
            }
        }
    }

}
