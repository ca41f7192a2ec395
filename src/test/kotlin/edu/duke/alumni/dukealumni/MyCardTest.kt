/*
 * Tests the My Card screen of MainActivity. showCard launches the activity and waits until the
 * stored user has an image path, which marks the fetched card as saved. Online, the card is
 * fetched, merged into the stored user and shown. Offline, the stored user is shown with a
 * placeholder image. A rejected token logs the member out. The first test also switches the code
 * image between its two forms and opens the edit-profile page.
 */
package edu.duke.alumni.dukealumni

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 4, 5 and 6: My Card online and offline, the code image, edit profile. */
@RunWith(RobolectricTestRunner::class)
class MyCardTest {
    /**
     * Waiting on the saved image path rather than on screen text means the database already holds
     * the merged card when the assertions run.
     */
    private fun showCard(host: AppHost): MainActivity {
        val main = host.launch(MainActivity::class.java)
        host.settle { !AppHost.db { it.user?.imagePath }.isNullOrEmpty() }
        return main
    }

    @Test
    fun onlineTheCardIsFetchedMergedSavedAndShown() {
        AppHost.signIn("1000001")
        val host = AppHost()
        val main = showCard(host)
        val text = host.screenText()
        // Each piece of the card must appear somewhere in the screen text.
        for (shown in listOf("Avery Quinn", "Alum", "Durham, NC", "Technology", "Software Engineer at Example Software", "1000001", "25.00")) {
            assertTrue("$shown in $text", shown in text)
        }
        // For this member the affiliation view's background must be exactly this plain color.
        assertEquals(Color.parseColor("#0680cd"), (main.findViewById<View>(R.id.affiliation).background as ColorDrawable).color)
        val user = AppHost.db { it.user!! }
        // Group ids and company come from the fetched card and are stored.
        assertEquals("10,20", user.strGroupIds)
        assertEquals("Example Software", user.strCompany)
        // The image path is a directory, and the profile.jpg inside it must not be empty.
        assertTrue(File(user.imagePath, "profile.jpg").length() > 0)

        // job 5: the code image switches between QR code and Code 128 barcode
        val code = main.findViewById<ImageView>(R.id.qrEntityId)
        // The QR code starts 500 pixels wide; one tap switches to the 600-wide barcode, and a
        // second tap switches back to the 500-high QR code.
        assertEquals(500, (code.drawable as BitmapDrawable).bitmap.width)
        code.performClick()
        assertEquals(600, (code.drawable as BitmapDrawable).bitmap.width)
        code.performClick()
        assertEquals(500, (code.drawable as BitmapDrawable).bitmap.height)

        // job 6: edit profile opens the service's profile page, offline it alerts
        main.findViewById<View>(R.id.edit_profile).performClick()
        host.settle()
        assertTrue(host.current is EditProfileActivity)
        host.current!!.finish()
        host.settle()
        // Offline, the same button shows the no-network alert instead of opening the page.
        AppHost.setOnline(false)
        main.findViewById<View>(R.id.edit_profile).performClick()
        host.settle()
        assertTrue("No Network Connection" in host.screenText())
    }

    @Test
    fun expiryDateReplacesTheBalance() {
        AppHost.signIn("1000002")
        val host = AppHost()
        val main = showCard(host)
        assertEquals("06/30/2030", main.findViewById<TextView>(R.id.exp_date).text.toString())
        // When an expiry date is present, the balance view is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.recBalance).visibility)
    }

    @Test
    fun offlineTheStoredUserAndPlaceholderAreShown() {
        AppHost.signIn("1000001")
        // Writes the stored user directly so the offline screen has data without any request.
        AppHost.db { it.updateUserData(1, "1000001", "Student", "", "Avery Quinn", "Durham, NC", "", "", "", "3", "", "show", "deny") }
        AppHost.setOnline(false)
        val host = AppHost()
        // no image saved yet, then a saved image whose file is gone: the placeholder either way
        for (imagePath in listOf("", File(RuntimeEnvironment.getApplication().filesDir, "gone").path)) {
            AppHost.db { it.saveUserImagePath(imagePath, 1) }
            // The assertions come straight after launch with no settle, so the offline card must
            // be filled as soon as the activity starts.
            val main = host.launch(MainActivity::class.java)
            assertTrue("Avery Quinn" in host.screenText())
            // The stored affiliation differs from the online member's, and so does the expected
            // color.
            assertEquals(Color.parseColor("#d75404"), (main.findViewById<View>(R.id.affiliation).background as ColorDrawable).color)
            // The rec center block is hidden for this stored user.
            assertEquals(View.GONE, main.findViewById<View>(R.id.rec_center_info).visibility)
            // The placeholder is a rounded drawable that must hold a bitmap.
            assertNotNull((main.findViewById<ImageView>(R.id.profileImageView).drawable as RoundedBitmapDrawable).bitmap)
        }
    }

    @Test
    fun rejectedTokenShowsTheErrorAndLogsOut() {
        AppHost.signIn("1000001")
        // Replacing the stored token with one the service does not know makes the first card
        // request be refused.
        AppHost.db { it.saveUserToken("unknown", 1) }
        val host = AppHost()
        host.launch(MainActivity::class.java)
        host.settle { host.current is IntroWelcomeActivity }
        assertEquals("Unauthorized, The mobile token is unknown or has been deactivated.", ShadowToast.getTextOfLatestToast())
        // Logout deletes the stored user, and the welcome screen stays current.
        assertNull(AppHost.db { it.user })
        assertTrue(host.current is IntroWelcomeActivity)
    }
}
