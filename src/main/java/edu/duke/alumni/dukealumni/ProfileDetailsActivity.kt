package edu.duke.alumni.dukealumni

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import edu.duke.alumni.dukealumni.utilities.DirectoryProfile

// This class creates the "Directory Profile Details" screen that gets displayed when a user clicks on another user
// in the directory

class ProfileDetailsActivity : AppCompatActivity() {

    // Find profile information in Directory
    private var strDisplayName: String? = null
    private var strLocation: String? = null
    private var strIndustry: String? = null
    private var strEmailAddress: String? = null
    private var strTitle: String? = null
    private var strCompany: String? = null

    /**
     * Each field below is shown only when it is neither null nor the literal text "null".
     * Otherwise its view is GONE, so the layout closes up around it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_details)

        // strTitleAndCompany: place title AND company on the same line if both exist,
        // or just put whichever doesn't have a null value on the line by itself
        var strTitleAndCompany: String? = null

        // findViewById: Finds the View that was identified by the specified ID
        val tvDisplayName = findViewById<TextView>(R.id.display_name)
        val tvTitleAndCompany = findViewById<TextView>(R.id.title_company_dir)
        val tvLocation = findViewById<TextView>(R.id.location_dir)
        val tvIndustry = findViewById<TextView>(R.id.industry_dir)
        val btnEmail = findViewById<Button>(R.id.dir_contact_button)
        val ivProfileImg = findViewById<ImageView>(R.id.dir_profile_img)

        // Create fonts: OpenSans-Bold.ttf and OpenSans-Regular.ttf
        val tfRegular = Typeface.createFromAsset(baseContext.assets, "fonts/OpenSans-Regular.ttf")
        val tfBold = Typeface.createFromAsset(baseContext.assets, "fonts/OpenSans-Bold.ttf")

        // Set fonts to display the Display Name and Location in Directory Profile Details
        tvDisplayName.typeface = tfBold
        tvLocation.typeface = tfRegular

        val extras = intent.extras

        // The intent.extras fetches the DirectoryProfile that is attached to a clicked item in the Directory list
        val profileDetail = extras?.getSerializable("dirProfile") as DirectoryProfile?

        Glide.with(applicationContext).load(profileDetail?.strImgUrl).asBitmap().into(object: BitmapImageViewTarget(ivProfileImg) {
            override fun setResource(resource: Bitmap) {
                ivProfileImg.setImageDrawable(getCircleBitmapDrawable(resource))
            }
        })

        strDisplayName = profileDetail?.displayName
        strLocation = profileDetail?.location
        strIndustry = profileDetail?.industry
        strEmailAddress = profileDetail?.email
        strTitle = profileDetail?.title
        strCompany = profileDetail?.company

        if (strDisplayName != null && strDisplayName != "null") {
            // if there is display name info, set it in the display name text view in the xml
            tvDisplayName.text = strDisplayName
            tvDisplayName.visibility = View.VISIBLE
        } else {
            tvDisplayName.visibility = View.GONE
        }

        if (strLocation != null && strLocation != "null") {
            // Location is always displayed upper-cased.
            tvLocation.text = strLocation?.toUpperCase()
            tvLocation.visibility = View.VISIBLE
        } else {
            tvLocation.visibility = View.GONE
        }

        if (strIndustry != null && strIndustry != "null") {
            tvIndustry.text = strIndustry
            tvIndustry.visibility = View.VISIBLE
        } else {
            tvIndustry.visibility = View.GONE
        }

        // combine title and company info so it appears on 1 line
        if (strTitle != null && strTitle != "null") {
            strTitleAndCompany = strTitle
        }

        if (strCompany != null && strCompany != "null") {
            if (strTitleAndCompany != null && strTitleAndCompany != "null") {
                // if there is a Title and Company, set them both on 1 line connected by the word at
                strTitleAndCompany = "$strTitleAndCompany at $strCompany"
            } else {
                // if there is no title, just set the company name info on the line
                strTitleAndCompany = strCompany
            }
        }

        // if there is now a title and/or company: set it in Title and at Company in the xml
        if (strTitleAndCompany != null && strTitleAndCompany != "null") {
            tvTitleAndCompany.text = strTitleAndCompany
            tvTitleAndCompany.visibility = View.VISIBLE
        } else {
            tvTitleAndCompany.visibility = View.GONE
        }

        // If an email exists, the button opens an email app addressed to it,
        // otherwise the button is hidden
        if (strEmailAddress != null && strEmailAddress != "null") {
            btnEmail.setOnClickListener {
                // triggered when a person clicks on the button
                val i = Intent(Intent.ACTION_SENDTO)
                i.data = Uri.parse("mailto:")
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf(strEmailAddress))
                // Without a matching app, startActivity would throw ActivityNotFoundException.
                // With this check the click does nothing instead.
                if (i.resolveActivity(packageManager) != null) {
                    startActivity(i)
                }
            }
        } else {
            // if there is no email address, make sure the button is not visible
            btnEmail.visibility = Button.GONE
        }
    }

    /**
     * Scales to 105 x 100 and makes the drawable circular. isCircular rounds by half the smaller
     * side, here a radius of 50. Returns null only when applicationContext is null.
     */
    fun getCircleBitmapDrawable(originalBitmap: Bitmap?): RoundedBitmapDrawable? {
        var circularBitmapDrawable: RoundedBitmapDrawable? = null

        var bitmap: Bitmap? = null
        if (originalBitmap != null) {
            // scale the bitmap to 105 x 100
            bitmap = Bitmap.createScaledBitmap(originalBitmap, 105, 100, true)
        }

        if (applicationContext != null) {
            // create a Drawable that adheres to the rounded corners
            circularBitmapDrawable = RoundedBitmapDrawableFactory.create(baseContext.resources, bitmap)
            circularBitmapDrawable.isCircular = true
        }
        return circularBitmapDrawable
    }
}
