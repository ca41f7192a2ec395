/*
 * Feeds a RecyclerView of alumni directory rows, where each non-null profile becomes a clickable
 * card and each null entry becomes a loading-spinner row. The constructor attaches a scroll
 * listener. When the user nears the end, that listener asks the registered OnLoadMoreListener for
 * more data, then blocks further requests until setLoaded is called. Binding applies the fonts,
 * hides empty fields and loads the photo through Glide into a circular drawable. Clicking a card
 * opens ProfileDetailsActivity with the profile bound to that row.
 */
package edu.duke.alumni.dukealumni.utilities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.BitmapTypeRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

import edu.duke.alumni.dukealumni.ProfileDetailsActivity
import edu.duke.alumni.dukealumni.R

class DirectoryProfilesRecyclerAdapter(c: Context?, directoryProfilesIn: List<DirectoryProfile?>, directoryProfilesRecyclerView : RecyclerView): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type returned for rows that hold a profile; PROGRESS_IND is the type for null rows.
     */
    private val DIRECTORY_PROF: Int = 1
    private var PROGRESS_IND: Int = 0
    private val inflater: LayoutInflater = LayoutInflater.from(c)
    private val context: Context? = c
    private val directoryProfiles: List<DirectoryProfile?> = directoryProfilesIn
    private val open_sans: Typeface
    private val open_sans_bold: Typeface
    /**
     * Spinner from the most recently created progress holder, passed to the load-more listener so
     * it can show or hide it.
     */
    var progressIndicator: ProgressBar?
    private var totalItemCount: Int = 0
    /**
     * Last visible adapter position, refreshed on each scroll event and compared against
     * totalItemCount.
     */
    private var lastVisibleItem: Int = 0
    /**
     * Set true when more data is requested and stays true, suppressing further requests, until
     * setLoaded resets it.
     */
    private var loading: Boolean = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    /**
     * Loads the fonts and requests more profiles when the list is scrolled near its end.
     */
    init {
        progressIndicator = null
        totalItemCount = 0
        lastVisibleItem = 0
        open_sans = Typeface.createFromAsset(context?.assets, "fonts/OpenSans-Regular.ttf")
        open_sans_bold = Typeface.createFromAsset(context?.assets, "fonts/OpenSans-Bold.ttf")
        // The RecyclerView must already have a LinearLayoutManager attached before this adapter is
        // constructed, or this cast fails.
        val linearLayoutManager = directoryProfilesRecyclerView.layoutManager as LinearLayoutManager
        directoryProfilesRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // Fires when the last visible position is within five of the end: with 30 items,
                // seeing position 25 gives 30 <= 30 and requests more, while position 24 gives 30
                // <= 29 and does not.
                if(!loading && totalItemCount <= lastVisibleItem+5) {
                    if(onLoadMoreListener != null)
                        onLoadMoreListener?.onLoadMore(progressIndicator)
                    // Set even when no listener is registered, so only setLoaded re-enables
                    // requests.
                    loading = true
                }
            }
        })
    }


    /**
     * Determines what type of view will be returned for any given view Type
     * The value for viewType will be Zero if getItemViewType was not overridden.
     */
    override fun getItemViewType(position: Int): Int {
        // A null entry in the list is shown as the loading row instead of a profile card.
        return if (directoryProfiles[position] != null) DIRECTORY_PROF else PROGRESS_IND
    }

    /**
     * Functions that binds the directory object to the view holder at
     * the specified position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val directoryProfile : DirectoryProfile? = directoryProfiles[position]
        if(directoryProfile!= null && holder is DirectoryProfileItemViewHolder){
            holder.displayName.setTypeface(open_sans_bold)
            holder.location.setTypeface(open_sans)
            holder.industryTitle.setTypeface(open_sans)
            var displayName: String? = directoryProfile.getDisplayName()
            var location: String? = directoryProfile.getLocation()
            var email: String? = directoryProfile.getEmail()
            var positionCompany: String? = directoryProfile.getPositionCompany()

            // Blank values and the exact lowercase text null count as missing; the comparison is
            // case-sensitive, so NULL would still be displayed.
            if(displayName.isNullOrBlank() || displayName.equals("null", false)){
                displayName = null
            }
            if(displayName != null){
                holder.displayName.setText(displayName)
                holder.displayName.visibility = View.VISIBLE
            }else{
                holder.displayName.visibility = View.GONE
            }

            if(location.isNullOrBlank() || location.equals("null", false)){
                location = null
            }
            if(location != null){
                // Locations are always displayed in upper case.
                holder.location.setText(location.toUpperCase())
                holder.location.visibility = View.VISIBLE
            }else{
                holder.location.visibility = View.GONE
            }

            if(positionCompany.isNullOrBlank() || positionCompany.equals("null", false)){
                positionCompany = null
            }
            if(positionCompany != null){
                holder.industryTitle.setText(positionCompany)
                holder.industryTitle.visibility = View.VISIBLE
            }else{
                holder.industryTitle.visibility = View.GONE
            }

            // The email text itself is never displayed; only the icon's visibility depends on
            // whether an address exists.
            if(email.isNullOrBlank() || email.equals("null", false)){
                email = null
            }
            if(email != null){
                holder.emailIcon.visibility = View.VISIBLE
            }else{
                holder.emailIcon.visibility = View.GONE
            }


            /**
             * Set the reference of the current profile to the current view.
             */
            holder.setDirectoryProfile(directoryProfile)

            /**
             * Handle image caching/display.
             */
            val request: BitmapTypeRequest<String> = Glide.with(context)
                    .load(directoryProfile.getStrImgUrl())
                    .asBitmap()

            // Overriding setResource swaps Glide's plain bitmap for a circular drawable before it
            // reaches the image view.
            request.into(object : BitmapImageViewTarget(holder.profileImgView){
                override fun setResource(resource: Bitmap) {
                    holder.profileImgView.setImageDrawable(getCircleBitmapDrawable(resource))
                }
            })

        }
    }

    //conform to the Android custom view holder design pattern
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh:RecyclerView.ViewHolder
        // viewType comes from getItemViewType, so any value other than DIRECTORY_PROF gets the
        // progress layout.
        if(viewType == DIRECTORY_PROF){
            val directoryTemplate: View = inflater.inflate(R.layout.directory_list_item, parent, false)
            vh = DirectoryProfileItemViewHolder(directoryTemplate)
        }else{
            val progressTemplate: View = inflater.inflate(R.layout.progressbar, parent, false)
            vh = ProgressIndicatorViewHolder(progressTemplate)
        }
        return vh
    }

    /**
     * Returns the current total number of directory profiles.
     */
    override fun getItemCount(): Int {
        return directoryProfiles.size
    }

    /**
     * Scales the bitmap to 75 by 80 pixels and wraps it in a circular drawable, returning null
     * when the adapter has no context.
     */
    fun getCircleBitmapDrawable(originalBitmap: Bitmap?): RoundedBitmapDrawable? {
        var scaledBitmap: Bitmap? = null
        var roundedBitmapDrawable: RoundedBitmapDrawable? = null

        originalBitmap?.let{
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 75, 80, true)
        }
        context?.let { context ->
            roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.resources, scaledBitmap)
            roundedBitmapDrawable?.isCircular = true
        }

        return roundedBitmapDrawable
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?){
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Must be called after new profiles arrive, or the scroll listener never requests another
     * page.
     */
    fun setLoaded(){
        loading = false
    }

    inner class DirectoryProfileItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var displayName : TextView
        var location : TextView
        var industryTitle : TextView
        var profileImgView : ImageView
        var emailIcon: ImageView
        /**
         * Refreshed on every bind, because recycled holders move between positions and a click
         * must open the profile currently shown.
         */
        private var directoryProfile : DirectoryProfile?

        /**
         * Constructor.
         */
        init {
            displayName = itemView.findViewById<TextView>(R.id.display_name)
            location = itemView.findViewById<TextView>(R.id.location)
            industryTitle = itemView.findViewById<TextView>(R.id.industry_and_title)
            profileImgView = itemView.findViewById<ImageView>(R.id.directory_prof_img)
            emailIcon = itemView.findViewById<ImageView>(R.id.emailimageView)
            directoryProfile = null
            itemView.setOnClickListener(this)
        }

        /**
         * A function to assign the current dir profile to the current view holder.
         * This profile is passed to the details screen when the item is clicked.
         */
        fun setDirectoryProfile(directoryProfile: DirectoryProfile?) {
            this.directoryProfile = directoryProfile
        }

        override fun onClick(v: View) {
            val profileDetailsIntent = Intent(context, ProfileDetailsActivity::class.java)
            val b = Bundle()
            // The details screen receives the bound profile under the key dirProfile.
            b.putSerializable("dirProfile", directoryProfile)
            profileDetailsIntent.putExtras(b)
            context?.startActivity(profileDetailsIntent)
        }
    }

    /**
     * This is the class for the loading indicator at the bottom
     */
    inner class ProgressIndicatorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Each new progress holder replaces the adapter-wide progressIndicator reference.
            progressIndicator = view.findViewById<ProgressBar>(R.id.dir_loading_indicator)
            // totalItemCount changes only on scroll, so before any scroll it is 0 and the spinner
            // starts hidden; once 30 items have been counted, it stays visible.
            if(totalItemCount < 25)
                progressIndicator?.visibility = View.GONE
        }

    }

}
