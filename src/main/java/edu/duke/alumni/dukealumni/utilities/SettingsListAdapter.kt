package edu.duke.alumni.dukealumni.utilities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Switch
import android.widget.TextView

import edu.duke.alumni.dukealumni.AppExecutors
import edu.duke.alumni.dukealumni.R
import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao

/**
 * {@link SettingsListAdapter} exposes a list of settings
 * from a list of setting titles.
 */
class SettingsListAdapter(context: Context, private val settingsLayout: Int, private val settingsTxt: MutableList<String>, private val scanAllowed: (Boolean) -> Unit) : ArrayAdapter<String?>(context, settingsLayout, settingsTxt) {
    private val networkUtils = NetworkUtils()
    private var user: User? = null
    var userDao: UserDao? = null

    /**
     * The user loads on a background thread, so rows built before it finishes see a null user.
     * The rows are shown again once it has loaded.
     */
    init {
        userDao = DaaDatabase.getInstance(context)?.userDao()
        // Execute the following code on a background thread
        AppExecutors.getInstance()?.diskIO()?.execute {
            user = userDao?.user
            AppExecutors.getInstance()?.mainThread()?.execute { notifyDataSetChanged() }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: SettingsItemView
        val view: View
        // Connectivity is checked only when a row is first inflated. Recycled rows get their new
        // title and, where the switch is clickable, its stored state.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(settingsLayout, parent, false)
            holder = SettingsItemView()
            holder.settingTitle = view.findViewById<TextView>(R.id.settings_list_item_txt)
            holder.settingTitle?.text = settingsTxt[position]
            holder.button = view.findViewById<Switch>(R.id.gym_access_switch)

            networkUtils.updateConnectedFlags(context)

            // When offline the switch is made non-clickable and the stored preference is not
            // shown.
            if (!networkUtils.isWifiConnected && !networkUtils.isMobileConnected) {
                holder.button?.isClickable = false
            } else {
                showUserPref(holder)
            }

            // The listener is attached after showUserPref, so setting the initial state does not
            // trigger updateUserPref.
            holder.button?.setOnCheckedChangeListener { buttonView, isChecked ->
                updateUserPref(isChecked, holder)
            }

            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as SettingsItemView
            holder.settingTitle?.text = getItem(position)
            // showing the stored state does not save it again
            holder.button?.setOnCheckedChangeListener(null)
            if (holder.button?.isClickable == true) showUserPref(holder)
            holder.button?.setOnCheckedChangeListener { buttonView, isChecked ->
                updateUserPref(isChecked, holder)
            }
        }
        return view
    }

    /**
     * Matches the row title exactly. Any other title leaves the switch unchanged.
     */
    fun showUserPref(settingsItemView: SettingsItemView) {
        val title: String = settingsItemView.settingTitle?.text.toString()
        if (title == "Display Rec. Center Membership") {
            // Set the correct button value
            settingsItemView.button?.isChecked = (user?.strShowRecBal ?: "" == "show")
        } else if (title == "Allow Alumni Center Experience") {
            settingsItemView.button?.isChecked = (user?.locationOptIn ?: "" == "allow")
        }
    }

    fun updateUserPref(isChecked: Boolean, settingsItemView: SettingsItemView) {
        val title: String = settingsItemView.settingTitle?.text.toString()
        val id = user?.id ?: return
        if (title == "Display Rec. Center Membership") {
            AppExecutors.getInstance()?.diskIO()?.execute {
                userDao?.updateRecCenterVisibility(if (isChecked) "show" else "hide", id)
            }
        } else if (title == "Allow Alumni Center Experience") {
            AppExecutors.getInstance()?.diskIO()?.execute {
                userDao?.updateLocationOptIn(if (isChecked) "allow" else "deny", id)
            }
            scanAllowed(isChecked)
        }
    }

    inner class SettingsItemView {
        internal var settingTitle: TextView? = null
        internal var button: Switch? = null
    }
}
