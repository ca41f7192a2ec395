/*
 * Wraps content in MaterialTheme with a colour scheme taken from app resources. It picks the dark
 * or light scheme from the system setting unless the caller passes darkTheme.
 */
package edu.duke.alumni.dukealumni.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import edu.duke.alumni.dukealumni.R

/**
 * Material 3 theme over the app's colours.
 */
@Composable
fun DAATheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val primary = colorResource(R.color.colorPrimaryDark)
    val secondary = colorResource(R.color.dukeGreen)
    val colorScheme = if (darkTheme) {
        // Dark uses dukeGreen for both primary and secondary; every other colour role keeps
        // Material's default.
        darkColorScheme(primary = secondary, secondary = secondary)
    } else {
        lightColorScheme(primary = primary, secondary = secondary)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
