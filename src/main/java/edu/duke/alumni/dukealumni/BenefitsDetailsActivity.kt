/*
 * Reuses the WebView screen of EditProfileActivity and changes only the page it loads, by
 * overriding pageUrl.
 */
package edu.duke.alumni.dukealumni

/**
 * Shows the association's benefits and discounts page, with the same WebView handling as
 * EditProfileActivity.
 */
class BenefitsDetailsActivity : EditProfileActivity() {
    override val pageUrl: String
        get() = "https://alumni-association.example/benefits"
}
