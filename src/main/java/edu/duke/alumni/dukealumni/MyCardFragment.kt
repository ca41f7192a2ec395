/*
 * Shows the signed-in member's card: name, affiliation, location, title and company, a scannable
 * card number, and the rec-center balance or expiry date. When the view is created, the cached
 * User row is read on the disk executor. If the device is offline, that row is rendered with a
 * stored or bundled photo. If it is online, the card is fetched with the token from the arguments
 * bundle. A 200 reply is merged into the cached User, written back through the DAO and rendered,
 * while error codes or thrown exceptions end in logOut, which clears local state and opens the
 * welcome screen. Coroutines run in a scope tied to job, which onDestroy cancels.
 */
package edu.duke.alumni.dukealumni

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.Writer
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer

import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.NetworkUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Created through newInstance so the token arrives in the arguments bundle; every view field stays
 * null until onCreateView binds it.
 */
class MyCardFragment : Fragment() {

    private var displayName: TextView? = null
    private var affiliation: TextView? = null
    private var location:TextView? = null
    private var industry: TextView? = null
    private var recBalLabel: TextView? = null
    private var recBalance: TextView? = null
    private var recExpDate: TextView? = null
    private var entityId: TextView? = null
    private var entityIdQrCode: ImageView? = null
    private var mProfileImage: ImageView? = null
    private var mLoadingIndicator: ProgressBar? = null
    /**
     * Set by mappingResponse only when the response carries a parseable image_url;
     * loadProfileImage loads from it, and while it is null no network photo is requested.
     */
    private var myCardUrl: URL? = null
    private var roboto: Typeface? = null
    private var openSans: Typeface? = null
    private var openSansBold: Typeface? = null
    private var editProfile: Button? = null
    private var titleAndCompany: TextView? = null
    private var recCenterBalBg: ConstraintLayout? = null
    private var recCenterInfo: View? = null

/*--------- Kotlin Coroutines --------------*/
    private val job = Job()
    /**
     * The main dispatcher is the default so that updateUI touches views on the main thread;
     * network launches switch to IO explicitly. Cancelling job stops coroutines started in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Its connectivity flags are sampled in onCreate and again on each Edit Profile tap;
     * onCreateView branches on whatever onCreate last stored.
     */
    internal var networkUtils: NetworkUtils? = null
/*--------  ROOM      --------*/
    var userDao:UserDao? = null

    /**
     * Loaded on the disk executor and then changed in place by mappingResponse; updateUI renders
     * only from this object.
     */
    private var user: User? = null
    private var token: String? = null
    /**
     * Copied from the cached user; when it is null, logOut skips the server logout and only clears
     * local state.
     */
    internal var deviceId: String? = null

    /**
     * Holds the format the next tap on the code image will draw, not the one currently shown;
     * updateUI sets it to BC right after drawing the QR code.
     */
    private var typeToRender: String? = null // two types: QR and BC

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkUtils = NetworkUtils()
        // With no context, userDao stays null and every later database step is skipped through the
        // safe calls.
        val db = context?.let { DaaDatabase.getInstance(it) }
        userDao = db?.userDao()

        // Connectivity is sampled once here, and the online or offline choice in onCreateView uses
        // this snapshot.
        context?.let { context -> networkUtils?.updateConnectedFlags(context) }

        if (arguments != null) {
            token = arguments?.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_my_card, container, false)

        affiliation = rootView.findViewById<TextView>(R.id.affiliation)
        displayName = rootView.findViewById<TextView>(R.id.display_name)
        location = rootView.findViewById<TextView>(R.id.location)
        industry = rootView.findViewById<TextView>(R.id.industry)
        titleAndCompany = rootView.findViewById<TextView>(R.id.title_and_company)
        recBalance = rootView.findViewById<TextView>(R.id.recBalance)
        recBalLabel = rootView.findViewById<TextView>(R.id.recLabel)
        mProfileImage = rootView.findViewById<ImageView>(R.id.profileImageView)
        entityIdQrCode = rootView.findViewById<ImageView>(R.id.qrEntityId)
        entityId = rootView.findViewById<TextView>(R.id.entityId)
        editProfile = rootView.findViewById<Button>(R.id.edit_profile)
        recExpDate = rootView.findViewById<TextView>(R.id.exp_date)


        /*-----  set different font TypeFaces ----*/
        roboto = Typeface.createFromAsset(context?.assets, "fonts/RobotoSlab-Regular.ttf")
        openSans = Typeface.createFromAsset(context?.assets, "fonts/OpenSans-Regular.ttf")
        openSansBold = Typeface.createFromAsset(context?.assets, "fonts/OpenSans-Bold.ttf")

        mLoadingIndicator = rootView.findViewById<ProgressBar>(R.id.pb_loading_indicator)
        // Stays visible until loadProfileImage runs at the end of updateUI; replies with codes
        // outside 200 and 400 through 500 never reach updateUI, so then it stays shown.
        mLoadingIndicator?.setVisibility(View.VISIBLE)

        displayName?.setTypeface(roboto)
        location?.setTypeface(openSans)
        titleAndCompany?.setTypeface(openSans)
        recBalLabel?.setTypeface(openSans)
        recBalance?.setTypeface(openSans)
        recExpDate?.setTypeface(openSansBold)
        affiliation?.setTypeface(openSans)
        entityId?.setTypeface(openSansBold)
        recCenterInfo = rootView.findViewById<View>(R.id.rec_center_info)
        recCenterBalBg = rootView.findViewById<ConstraintLayout>(R.id.constraintLayoutRecBal)

        /*-----  instance of App Executors to give disc Io work to background thread ----*/
        val appExecutors = AppExecutors.getInstance()
        // The cached-user query and the connectivity branch run on the disk executor, off the main
        // thread; every view change made from here is posted back to the main thread.
        appExecutors?.diskIO()?.execute {

            user = userDao?.user
            deviceId = user?.strDeviceId
/*----------------------------------------------------*/

            networkUtils?.let {
                // Offline with a cached user, the stored fields and the stored or bundled photo
                // are rendered; offline with no cached user, nothing is rendered.
                if (!it.isWifiConnected && !it.isMobileConnected) {
                    if (user != null) {
                        appExecutors?.mainThread()?.execute {
                            updateUI()
                            loadPlaceholderImage()
                        }
                    }
                } else {
                    if (arguments != null) {
                        /* Get User Token from fragment argument bundle */
                        token = arguments?.getString(ARG_PARAM1)
                        // The request runs on the IO dispatcher, so onRequestSuccess and
                        // onRequestFailure are called off the main thread and post their own UI
                        // work.
                        token?.let { token ->
                            scope.launch(Dispatchers.IO) {
                                try {
                                    val res = it.getMyCard(token)
                                    // A 200 merges and renders the card; codes 400 through 500
                                    // inclusive show the server error and log out; any other code
                                    // takes no action.
                                    when (res.code()) {
                                        200 -> onRequestSuccess(res)
                                        in 400..500 -> onRequestFailure(res, token, deviceId)
                                    }
                                } catch (e: Exception) {
                                    // Any thrown exception, such as a connection or JSON error, is
                                    // handled like a rejected token and logs the user out.
                                    println(e.toString())
                                    logOut(token, deviceId)
                                }
                            }
                        }
                    }

                }
                // The rec-center block is hidden when offline, when no user is cached (null never
                // equals show), or when the stored flag is anything other than the exact string
                // show.
                if (user?.strShowRecBal != "show" || (!it.isWifiConnected && !it.isMobileConnected)) {
                    appExecutors?.mainThread()?.execute { recCenterInfo?.setVisibility(View.GONE) }
                }

            }
        }

/*---------Click Listener forEdit Profile Button --------------*/

        editProfile?.setOnClickListener {
            // Flags are sampled again on each tap, so this check reflects current connectivity
            // rather than the onCreate snapshot.
            networkUtils?.let {

                context?.let { it1 -> it.updateConnectedFlags(it1) }
                if (it.isWifiConnected || it.isMobileConnected) {
                    startActivity(Intent(context, EditProfileActivity::class.java))
                } else {
                    activity?.let { it1 -> it.networkAlert(it1) }
                }
            }
        }

/* On click of Qr code to view the BARCODE or QRCODE firstly QR Code is rendered then BarCode and so on */
        entityIdQrCode?.setOnClickListener {
            // Each tap toggles. BC draws the Code 128 barcode and arms QR; any other value,
            // including null before updateUI has run, draws the QR code and arms BC. Both encode
            // the text currently shown in entityId.
            if (typeToRender == "BC") {
                entityIdQrCode?.setImageBitmap(generateBarCode(entityId?.text.toString()))
                typeToRender = "QR"
            }else {
                entityIdQrCode?.setImageBitmap(qrBarcodeEncoder(entityId?.text.toString()))
                typeToRender = "BC"
            }

        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }


/** Function to generate the QR code */
    private fun qrBarcodeEncoder(number: String): Bitmap? {
        // Returns null when ZXing cannot encode the text; otherwise it asks for 500 by 500 and
        // reads the actual width and height back from the matrix.
        val multiFormatWriter = MultiFormatWriter()

        var bitMatrix: BitMatrix? = null
        try {
            bitMatrix = multiFormatWriter.encode(
                number,
                BarcodeFormat.QR_CODE, 500, 500
            )
        } catch (e: WriterException) {
        }

        // Packing is row-major, so module (x, y) lands at y * w + x; for w = 500 the module at x =
        // 3, y = 2 is index 1003. Set modules become black and all others white.
        return bitMatrix?.let {
            val w = it.getWidth()
            val h = it.getHeight()
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (it.get(x, y))
                        Color.BLACK
                    else
                        Color.WHITE
                }
            }
            // Getting empty bitmap of size barcode
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // The stride equals the width, so rows are copied back to back with no gaps.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
            // Sets bits in the specified subregion to the supplied array of pixels.
            bitmap
        }
    }
/** Function to generate the BAR code*/
    private fun generateBarCode(number: String): Bitmap? {

        // Encodes Code 128 onto a fixed 600 by 200 canvas, and the loops read exactly that many
        // columns and rows, so they rely on the matrix having the requested size. A
        // WriterException from encode leaves the result null.
        val codeWriter: Writer = Code128Writer()
        var bitMatrix: BitMatrix? = null
        var bitmap:Bitmap? = null
        try {
            bitMatrix = codeWriter.encode(number, BarcodeFormat.CODE_128, 600, 200)

            bitmap = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)

            for (i in 0..599) {
                for (j in 0..199) {
                    bitmap!!.setPixel(i, j, if (bitMatrix!!.get(i, j)) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return bitmap
    }
/** Make the generated img into circular image within given dimensions */
    fun getCircleBitmapDrawable(originalBitmap: Bitmap?): RoundedBitmapDrawable? {
        // The image is scaled with filtering to 106 by 101 before rounding; when the fragment has
        // no context, the result is null.
        val bitmap = originalBitmap?.let { Bitmap.createScaledBitmap(it, 106, 101, true) }
        val roundedBitmapDrawable = context?.resources?.let {
            RoundedBitmapDrawableFactory.create(it, bitmap)
        }

        roundedBitmapDrawable?.isCircular = true
        return roundedBitmapDrawable
    }
/** Response Of the request is success */
    internal fun onRequestSuccess(res: Response<JsonObject>) {
        // Only the data member is used; a body without it merges, saves and renders nothing.
        val parsedData = res.body()?.get("data")
        parsedData?.let {
            // Merging comes first so that updateUserDatabase writes the freshly mapped values.
            mappingResponse(it)
            updateUserDatabase()
        }
    }
/** Response Of the request is FAILURE */
    internal fun onRequestFailure(res: Response<JsonObject>, token: String, deviceId: String?) {
        val gson = Gson()
        // Expects an error body holding an errors array of objects with title and detail; only the
        // first entry is shown, and a null errors member gives nothing to show.
        val errors = gson.fromJson(res.errorBody()?.string(), JsonElement::class.java)
                .asJsonObject.get("errors")?.
                let { if (it.isJsonNull) null else it }?.asJsonArray?.get(0)
        errors?.let { showErrorMessage(it) }

        // Logout follows every reply in this range, whether or not a message was shown.
        logOut(token, deviceId)
    }
/**
* Parse the response from JSON to Object
 */
    private fun mappingResponse(data: JsonElement){

        // Fields are merged only when a cached user exists; without one, updateUI still runs but
        // has nothing to render.
        user?.let {
            // JsonNull values are folded to Kotlin null throughout, so an explicit null from the
            // server counts as absent.
            var strName = data.asJsonObject["name"]?.let { if (it.isJsonNull) null else it }?.asString
            var strEntityId = data.asJsonObject["card_number"]?.let { if (it.isJsonNull) null else it }?.asString

            var strImgUrl = ""
            var strAffiliation: String? = null
            var strLocation: String? = null
            var strIndustry: String? = null
            var strGroupIDs: String? = null
            var strTitle: String? = null
            var strCompany: String? = null

            val memberProfile = data.asJsonObject["profile"]?.let { if (it.isJsonNull) null else it }
            memberProfile?.let {

                // A missing or null image_url becomes an empty string, which the blank check
                // further down treats as no URL.
                strImgUrl = it.asJsonObject["image_url"]?.let { if (it.isJsonNull) null else it }?.asString ?:""
                strAffiliation = memberProfile.asJsonObject["display_affiliation"]?.let { if (it.isJsonNull) null else it }?.asString
                // Group ids are joined with commas using each element's JSON text: numeric ids 12
                // and 34 give 12,34, while string ids keep their quotes.
                strGroupIDs = memberProfile.asJsonObject["group_ids"]?.let { if (it.isJsonNull) null else it }?.asJsonArray?.joinToString(",")
                // profile.display_name takes precedence; the top-level name survives only when
                // display_name is absent or null.
                strName = memberProfile.asJsonObject["display_name"]?.let { if (it.isJsonNull) null else it }?.asString ?: strName
                strLocation = memberProfile.asJsonObject["location"]?.let { if (it.isJsonNull) null else it }?.asString
                strIndustry = memberProfile.asJsonObject["industry"]?.let { if (it.isJsonNull) null else it }?.asString
                strTitle = memberProfile.asJsonObject["title"]?.let { if (it.isJsonNull) null else it }?.asString
                strCompany = memberProfile.asJsonObject["company"]?.let { if (it.isJsonNull) null else it }?.asString

            }

            // Walks access.rec_center; when access or rec_center is missing or null, both rec
            // values stay null.
            val recCenterJson = data.asJsonObject["access"]?.let { if (it.isJsonNull) null else it }?.asJsonObject ?.get("rec_center").let { if (it?.isJsonNull == true) null else it }?.asJsonObject

            var strRecBalance:String? = null
            var strRecExpDate:String? = null
            recCenterJson?.let { it ->

                strRecBalance = it.asJsonObject["balance"]?.let { if (it.isJsonNull) null else it }?.asString
                strRecExpDate = it.asJsonObject["expiration_date"]?.let { if (it.isJsonNull) null else it }?.asString
            }

            // Blank dates are skipped. A yyyy-MM-dd value is rewritten month first as MM/dd/yyyy,
            // and a parse failure leaves strRecExp as it was.
            strRecExpDate?.let { if (it.isBlank()) null else it }?.let {
                val inputFormater = SimpleDateFormat("yyyy-MM-dd")
                val outputFormater = SimpleDateFormat("MM/dd/yyyy")
                try {
                    val date = inputFormater.parse(it)
                    val formattedDate = date?.let { it1 -> outputFormater.format(it1) }
                    user?.strRecExp = formattedDate.toString()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            // Each field is overwritten only when the response supplied it, so anything the
            // response omitted keeps its cached value.
            strName?.let { user?.strDisplayName = it }
            strEntityId?.let { user?.strEntityId = it }
            strAffiliation?.let { user?.strAffiliations = it }
            strLocation?.let { user?.strLocation = it }
            strIndustry?.let { user?.strIndustry = it }
            strGroupIDs?.let { user?.strGroupIds = it }
            strTitle?.let { user?.strTitle = it }
            strCompany?.let { user?.strCompany = it }

            strRecBalance?.let { user?.strRecBalance = it }

            // A malformed URL is logged and leaves myCardUrl unchanged.
            if (  !strImgUrl.isNullOrBlank()) {
                try {
                    myCardUrl = URL(strImgUrl)
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
            }
        }
        // Runs on the IO dispatcher; updateUI posts its own view work to the main dispatcher.
        updateUI()

    }

    /**
     * The write is queued on the disk executor, so it happens after this returns and separately
     * from the rendering started by updateUI. It persists the whole merged user, including fields
     * the response did not carry.
     */
    private fun updateUserDatabase() {
        userDao?.let {
            user?.let { it1 ->
                AppExecutors.getInstance()?.diskIO()
                    ?.execute {
                        it.updateUserData(it1.id, it1.strEntityId, it1.strAffiliations,it1.strGroupIds, it1.strDisplayName,
                        it1.strLocation, it1.strIndustry, it1.strTitle, it1.strCompany,
                        it1.strRecBalance, it1.strRecExp, it1.strShowRecBal, it1.locationOptIn)
                    }
            }
        }
    }

    private fun showErrorMessage(errors: JsonElement?){
        // A toast appears only when both title and detail are present, and it is posted to the
        // main dispatcher because callers run on IO.
        errors?.let { if (it.isJsonNull) null else it }?.let {
            val title = it.asJsonObject["title"]?.let { if (it.isJsonNull) null else it }?.asString
            val detail = it.asJsonObject["detail"]?.let { if (it.isJsonNull) null else it }?.asString

            if (title != null && detail != null) {
                this.scope.launch(Dispatchers.Main) {
                    Toast.makeText(context, "$title, $detail", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The server logout needs a device id and runs on the IO dispatcher. Local cleanup runs
     * separately on the disk executor, so the two may finish in either order.
     */
    internal fun logOut(token: String, deviceId: String?) {

         scope.launch(Dispatchers.IO) {
             deviceId?.let {

                 networkUtils?.mobileLogout(token, it)
             }
         }

        AppExecutors.getInstance()?.diskIO()?.execute {
            // Skipped when the fragment has no context. The context is cast to Activity so it can
            // be finished, so the host must be an Activity.
            context?.let {

                networkUtils?.clearCookies()
                // Cookies and the cached user row are removed, and the welcome screen is started
                // before the host activity finishes.
                userDao?.delete()

                it.startActivity(Intent(it, IntroWelcomeActivity::class.java))
                    (it as Activity).finish()
            }
        }



    }

    /**
     * The offline photo uses the directory path that loadProfileImage saved for this user; an
     * empty or missing path falls back to the bundled placeholder.jpg asset.
     */
    private fun loadPlaceholderImage() {
        AppExecutors.getInstance()?.diskIO()?.execute {
            val userID = user?.id
            val imgPath = userID?.let { userDao?.getUserImagePath(it) }

            if (imgPath != null && imgPath != "") {

                AppExecutors.getInstance()?.mainThread()?.execute {
                    // Decoding happens on the main thread here because loadImageFromPath also sets
                    // the image view itself.
                    val profileImg = loadImageFromPath(imgPath)
                    // A missing or unreadable image file shows the placeholder instead.
                    mProfileImage?.setImageDrawable(profileImg?.let { getCircleBitmapDrawable(it) } ?: createPlaceHolderDrawable())
                }

            } else {
                try {

                    var image: InputStream? = context?.assets?.open("placeholder.jpg")
                    // use closes the asset stream after decoding; if opening the asset throws
                    // IOException, the image view is left unchanged.
                    val bitmap = image.use { BitmapFactory.decodeStream(it) }
                    AppExecutors.getInstance()?.mainThread()?.execute {
                        mProfileImage?.setImageDrawable(getCircleBitmapDrawable(bitmap))
                    }

                } catch (e: IOException) {
                }
            }
        }
    }

    /**
     * Reads profile.jpg inside the given directory, the name saveImageToDevice writes. A missing
     * file raises FileNotFoundException, which is an IOException, and the method returns null.
     */
    private fun loadImageFromPath(imgPath: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            //"profile.jpg" = name of the file
            val file = File(imgPath, "profile.jpg")
            bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
            // Sets the view directly as well as returning the bitmap; the caller in
            // loadPlaceholderImage then sets the view again.
            mProfileImage?.setImageDrawable(getCircleBitmapDrawable(bitmap))
        } catch (e: IOException) {

        }
       return bitmap
    }

    /**
     * Builds the circular placeholder from the bundled asset; the other branch is taken only when
     * getCircleBitmapDrawable returns null.
     */
    private fun createPlaceHolderDrawable(): Drawable {
        val image: InputStream? = context?.assets?.open("placeholder.jpg")
        val bitmap = image.use { BitmapFactory.decodeStream(it) }
       val bitMapDrawable = getCircleBitmapDrawable(bitmap)

        return if (bitMapDrawable != null) {
            bitMapDrawable
        } else {
            ColorDrawable(R.drawable.app_icon_transparent_bg)
        }
    }

    /**
     * Always hides the loading indicator. With no URL or no context, nothing is requested and the
     * current image stays.
     */
    private fun loadProfileImage() {

        val context = this.context

        Log.i("loadProfileImage", myCardUrl.toString())
        if (myCardUrl != null && context != null) {

            // The bitmap is decoded by Glide; if loading fails, the circular placeholder is shown
            // as the error drawable.
            Glide.with(context).load(myCardUrl.toString()) .asBitmap().error(createPlaceHolderDrawable())
                .into(object : BitmapImageViewTarget(mProfileImage) {
                    override fun setResource(resource: Bitmap) {

                        // Each successful load overwrites the saved file, and the directory path
                        // is stored against the user's id on the disk executor so that
                        // loadPlaceholderImage can find it offline.
                        val imgDirPath = saveImageToDevice(resource)
/*-----------------------SAVE IMG PATH TO DATABASE----------------------------------*/
                        AppExecutors.getInstance()?.diskIO()?.execute {

                            user?.let { user ->
                                val userID = user.id
                                userDao?.saveUserImagePath(imgDirPath, userID)
                            }
                        }

                        // Shows the circular version in place of the plain bitmap the target would
                        // set.
                        mProfileImage?.setImageDrawable(getCircleBitmapDrawable(resource))
                    }

                    override fun onLoadFailed(e: Exception, errorDrawable: Drawable) {
                        Log.i("loadProfileImage", "onLoadFailed")
                        super.onLoadFailed(e, errorDrawable)
                    }
                })
        }
        mLoadingIndicator?.setVisibility(View.INVISIBLE)
    }
/*-----------------------SAVE IMG FROM PATH TO DEVICE----------------------------------*/
    private fun saveImageToDevice(profileImg: Bitmap) : String {

        // getDir creates the private directory on first use; the file name is fixed, so each save
        // replaces the previous photo.
        val cw = ContextWrapper(mProfileImage?.context)
        // path to the app-private imgDir directory
        val directory: File = cw.getDir("imgDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "profile.jpg")
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // Use the compress method on the BitMap object to write image to the OutputStream
            profileImg.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Returns the directory rather than the file, so readers must append profile.jpg. The path
        // is returned even when the write failed.
        return directory.absolutePath
    }


    /**
     * All view changes run inside a main-dispatcher coroutine, so this may be called from IO or
     * disk threads. A field that is blank or holds the literal text null leaves its view
     * untouched.
     */
    private fun updateUI() {

        scope.launch(Dispatchers.Main) {
    /*----------- set Afiliation including color based on user afiliation---------------*/
            user?.let { user ->
                user.strAffiliations?.let {
                    affiliation?.text = user.strAffiliations
                    // A case-insensitive match against three labels picks the badge color; any
                    // other affiliation keeps the layout's background.
                    if (it.toUpperCase() == "ALUM") {
                        affiliation?.setBackgroundColor(Color.parseColor("#0680cd"))
                    }

                    if (it.toUpperCase() == "STAFF/UNIV.") {
                        affiliation?.setBackgroundColor(Color.parseColor("#666666"))
                    }
                    if (it.toUpperCase() == "STUDENT") {
                        affiliation?.setBackgroundColor(Color.parseColor("#d75404"))
                    }
                }

                user.strDisplayName.let{ it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    displayName?.text = user.strDisplayName
                }

                user.strLocation.let{ it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    location?.text = user.strLocation
                }
                user.strIndustry.let{ it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    industry?.text =user.strIndustry
                }
                user.strEntityId.let{ it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    entityId?.text = user.strEntityId
                    // Drawing the QR code here and arming BC keeps the tap toggle in step with
                    // what is on screen.
                    entityIdQrCode?.setImageBitmap(qrBarcodeEncoder(it))

                    typeToRender = "BC"
                }
                // Title T and company C give "T at C". Only C gives " at C" with a leading space,
                // only T gives "T", and neither gives an empty string, which leaves the view
                // untouched.
                var titleAndCompanyText = user.strTitle.let { it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} } ?: ""
                user.strCompany.let{ it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    titleAndCompanyText = "$titleAndCompanyText at $it"
                }

                titleAndCompanyText.let { it.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    titleAndCompany?.text = titleAndCompanyText
                }

                // A present expiry date switches the block to expiry mode: the label changes and
                // the balance is hidden. The balance step below still runs and may change the
                // background.
                user.strRecExp.let { it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                    recBalLabel?.setText(R.string.rec_center_exp_label)
                    recExpDate?.text = user.strRecExp
                    recBalance?.visibility = View.GONE

                }

                // A missing balance shows 0, which then passes the zero check, so the background
                // becomes the red circle.
                user.strRecBalance.let { it?.let { if (it.isBlank()) null else it }?.let { if (it.equals("null")) null else it} }?.let{
                     recBalance?.text = it
                } ?: also {
                    recBalance?.setText("0")

                    if (Integer.parseInt(recBalance?.text.toString()) == 0) {
                        context?.let{
                            recCenterBalBg?.background = resources.getDrawable(R.drawable.rec_red_circle)
                        }
                    }
                }
            }
         // Runs after the fields are set, inside the same coroutine, so the loading indicator
         // hides only once the text is in place.
         loadProfileImage()
        }
    }

    companion object {
        // the fragment initialization parameters
        private const val ARG_PARAM1 = "param1"
        /**
         * Stores the token under ARG_PARAM1; with a null token, an online view makes no card
         * request.
         */
        fun newInstance(token: String?) =
            MyCardFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, token)
                }
            }
    }
}
