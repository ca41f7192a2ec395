/*
 * Sets up a bottom navigation bar so every item always shows its label and selected items do not
 * slide sideways; it is a single call that keeps no state.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

object BottomNavigationViewHelper {
    /**
     * Every item keeps its label and none shifts when selected.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        view.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        view.isItemHorizontalTranslationEnabled = false
    }
}
