/*
 * Drives the app under Robolectric without a device. settle repeatedly idles the main looper and
 * calls step, which launches one started activity, destroys finishing ones, notes toasts and
 * serves WebView loads, until a quiet period passes. Served pages are fetched over HTTP from
 * CheckinStub using CookieManager cookies, and each WebView's page is kept for javascript: bridge
 * calls and for screenText. The companion keeps one CheckinStub per JVM and gives each test
 * application a fresh Room database. It also has helpers to store a signed-in row, add a mail app,
 * deactivate a token and switch connectivity.
 */
package edu.duke.alumni.dukealumni

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.net.ConnectivityManager
import android.net.NetworkInfo
import edu.duke.alumni.dukealumni.database.DaaDatabase
import edu.duke.alumni.dukealumni.database.User
import edu.duke.alumni.dukealumni.database.UserDao
import edu.duke.alumni.dukealumni.utilities.NetworkUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.CheckinStub
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.WeakHashMap
import kotlin.concurrent.thread

/**
 * The app's host under Robolectric, shared by the start (AppStart) and the tests. It runs the main
 * looper, launches the activities that the app starts, loads each WebView page from the check-in
 * service stand-in and runs the page's javascript: call the way a WebView would (the element's
 * inner HTML handed to the registered interface on a background thread), reads the text on screen
 * and saves a screenshot of each activity it shows.
 */
class AppHost(private val log: Boolean = false) {
    /**
     * Insertion order is launch order, which current relies on to find the newest activity still
     * alive.
     */
    val controllers = LinkedHashMap<Activity, ActivityController<out Activity>>()
    /** Every intent the app started, in order; those for other apps are not launched. */
    val started = mutableListOf<Intent>()
    /**
     * The URL already served for each WebView, so each load is handled once; weak keys let
     * destroyed views be collected.
     */
    private val loaded = WeakHashMap<WebView, String>()
    /**
     * The HTML last served for each WebView, read by javascript: calls and by screenText.
     */
    private val pages = WeakHashMap<WebView, String>()
    /** A WebView calls its JavaScript interfaces on a thread of its own, which has a looper. */
    private val bridgeThread = HandlerThread("JavaBridge").apply { start() }
    /**
     * The last toast text printed, so the same toast is not logged again on every step.
     */
    private var lastToast: String? = null
    private var shots = 0

    init {
        // Gives the current application a fresh database before any app code runs.
        dao()
    }

    /**
     * The most recently launched activity that is not finishing, or null when all of them are.
     */
    val current: Activity? get() = controllers.keys.lastOrNull { !it.isFinishing }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // setup() takes the activity through create, start and resume, so its views exist before
        // settle runs.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        settle()
        return controller.get()
    }

    /** Shows My Card for the stored user, waits for its card and image, then opens a tab. */
    fun showTab(tabId: Int): MainActivity {
        val main = launch(MainActivity::class.java)
        // Waits until the stored row has both an image path and group ids, up to the 20-second
        // limit of settle.
        settle { db { it.user!!.let { u -> !u.imagePath.isNullOrEmpty() && !u.strGroupIds.isNullOrEmpty() } } }
        main.findViewById<View>(tabId).performClick()
        settle()
        return main
    }

    /**
     * Runs the main looper and the app's background work until nothing has happened for quietMs
     * and, when given, the condition holds.
     */
    fun settle(quietMs: Long = 700, maxMs: Long = 20000, until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + maxMs
        var quietSince = System.currentTimeMillis()
        // Keeps going while time remains and either something happened within the last quietMs or
        // until is still false. For example, work at 0 ms and 300 ms with until true returns near
        // 1000 ms. If until stays false, it returns without error at maxMs.
        while (System.currentTimeMillis() < end && (System.currentTimeMillis() - quietSince < quietMs || !until())) {
            // the main looper's clock moves with real time, so delayed work runs when it is due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A step that did work restarts the quiet period; an idle step sleeps 20 ms so
            // background threads can progress.
            if (step()) quietSince = System.currentTimeMillis() else Thread.sleep(20)
        }
    }

    private fun step(): Boolean {
        // At most one started intent is handled per step, before anything else.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (next != null) {
            started += next
            val name = next.component?.className
            // An intent with no component, for example a link to view or a mailto:, is only
            // recorded, but it still counts as work.
            if (name != null) {
                // The class named in the intent is built and set up with that intent, as the
                // system would start it.
                val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), next).setup()
                controllers[controller.get()] = controller
                if (log) println("-- started ${controller.get().javaClass.simpleName}")
            } else if (log) println("-- intent for another app: ${next.action} ${next.data ?: ""}")
            return true
        }
        // Finishing activities are taken through pause, stop and destroy; this and toasts do not
        // count as work.
        controllers.entries.filter { it.key.isFinishing && !it.key.isDestroyed }.forEach { it.value.pause().stop().destroy() }
        ShadowToast.getTextOfLatestToast()?.let { if (it != lastToast) { lastToast = it; if (log) println("-- toast: $it") } }
        val activity = current ?: return false
        // Only the current activity's WebViews are served; any() stops at the first one that had
        // something to do.
        return webViews(activity.window.decorView).any { serve(it) }
    }

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun serve(view: WebView): Boolean {
        val shadow = shadowOf(view)
        val url = shadow.lastLoadedUrl ?: return false
        // Only the last URL is compared, so the same URL loaded twice in a row is served once.
        if (loaded[view] == url) return false
        loaded[view] = url
        val client = shadow.webViewClient
        if (url.startsWith("javascript:")) {
            // Matches only the form name.method(document.getElementById('id').innerHTML). For
            // example, javascript:out.show(document.getElementById('card').innerHTML) gives out,
            // show and card; any other script is marked handled and does nothing.
            val call = Regex("""javascript:(\w+)\.(\w+)\(document\.getElementById\('([^']+)'\)\.innerHTML\)""").find(url)
                ?: return true
            val (name, method, id) = call.destructured
            // Finds the element with that id in the served HTML and takes its content, across
            // lines, up to the first closing tag of the same name.
            val inner = Regex("""<(\w+)[^>]*id="$id"[^>]*>(.*?)</\1>""", RegexOption.DOT_MATCHES_ALL)
                .find(pages[view] ?: "")?.groupValues?.get(2) ?: return true // the script throws: no call
            val bridge = shadow.getJavascriptInterface(name) ?: return true
            // The interface method is looked up by name with one String parameter and called on
            // the bridge thread, not on the main thread.
            Handler(bridgeThread.looper).post { bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, inner) }
            return true
        }
        // Other schemes, such as about: or data:, are marked handled and not loaded.
        if (!url.startsWith("http")) return true
        if (log) println("-- WebView loads $url")
        client?.onPageStarted(view, url, null)
        try {
            // this machine reaches no network but the stand-in
            check(url.startsWith(NetworkUtils.ALUMNI_CHECKIN_BASE_URL)) { "no network for $url" }
            val connection = URL(url).openConnection() as HttpURLConnection
            val cookies = CookieManager.getInstance()
            // Cookies flow both ways through CookieManager, so a session set by one page is sent
            // with the next request.
            cookies.getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            val code = connection.responseCode
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { cookies.setCookie(url, it) }
            // Error replies still fill the page from the error stream and finish normally; only
            // exceptions count as a failed load.
            pages[view] = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
            // Progress 100 is reported before onPageFinished, which is the point where
            // EditProfileActivity hides its indicator.
            shadow.webChromeClient?.onProgressChanged(view, 100)
            client?.onPageFinished(view, url)
        } catch (e: Exception) {
            // A URL outside the check-in base URL, or an I/O error, is reported as a main-frame
            // failure with the exception text.
            failedLoad(view, url, true, e.toString())
        }
        return true
    }

    /** Tells the WebView's client that a page (the main frame) or a part of it failed to load. */
    fun failedLoad(view: WebView, url: String, mainFrame: Boolean, description: String = "net::ERR_FAILED") {
        // A minimal GET request with no headers and no gesture; only the URL and the main-frame
        // flag vary.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(view).webViewClient?.onReceivedError(view, request, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription(): CharSequence = description
        })
    }

    /** The text on screen: views that are shown, compose text, and an open dialog. */
    fun screenText(activity: Activity? = current): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Hidden views and their children are skipped, whatever text they hold.
            if (!v.isShown) return
            if (v is ViewRootForTest) texts(v.semanticsOwner.unmergedRootSemanticsNode, out)
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            // For example, <p>Events <b>today</b></p> gives "Events" and "today".
            if (v is WebView) pages[v]?.let { page -> // the page's text, as the WebView would draw it
                out += page.replace(Regex("<[^>]+>"), "\n").lines().map { it.trim() }.filter { it.isNotEmpty() }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity?.let { walk(it.window.decorView) }
        // A showing dialog is read after the activity, so its text comes last.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { walk(it.window!!.decorView) }
        return out
    }

    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        // Reads the unmerged tree, so each node's text is listed separately rather than merged
        // with its parent's.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { texts(it, out) }
    }

    /** Saves a screenshot (native graphics) of the activity under target/screens. */
    fun screenshot(activity: Activity? = current): File? {
        val decor = activity?.window?.decorView ?: return null
        if (decor.width == 0 || decor.height == 0) return null
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The folder comes from the screens.dir system property, target/screens by default, and is
        // created when missing.
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        // For example, the third shot, taken of MainActivity, is 03-MainActivity.png.
        val file = File(dir, "%02d-%s.png".format(++shots, activity.javaClass.simpleName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun <T : View> view(idName: String, activity: Activity? = current): T? {
        // Resolves an id from its resource name, such as "events_list"; a null activity throws
        // here.
        val id = activity!!.resources.getIdentifier(idName, "id", activity.packageName)
        // Falls back to the latest dialog when the activity has no such view.
        return activity.findViewById(id) ?: ShadowDialog.getLatestDialog()?.findViewById(id)
    }

    companion object {
        /**
         * Holds the running CheckinStub. stub starts one on first use on the port of the base URL,
         * and stopStub clears it so the next use starts a new one.
         */
        private var running: CheckinStub? = null

        /** The stand-in on the port of the base-URL setting, one at a time in the test JVM. */
        val stub: CheckinStub
            get() = running ?: CheckinStub.start(URI(NetworkUtils.ALUMNI_CHECKIN_BASE_URL).port, null).also { running = it }

        fun stopStub() {
            running?.stop()
            running = null
        }

        private var application: Any? = null

        fun dao(): UserDao {
            // Room's singleton outlives a test's application: each test gets its own database.
            if (application !== RuntimeEnvironment.getApplication()) {
                application = RuntimeEnvironment.getApplication()
                DaaDatabase::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            }
            return DaaDatabase.getInstance(RuntimeEnvironment.getApplication())!!.userDao()
        }

        /** Runs database work off the main thread (Room refuses it there) and returns its result. */
        fun <T> db(work: (UserDao) -> T): T {
            var result: T? = null
            // Waits for the worker thread; an exception thrown there is not rethrown here, and the
            // result stays null.
            thread { result = work(dao()) }.join()
            @Suppress("UNCHECKED_CAST")
            return result as T
        }

        /** Stores row 1 as sign-in leaves it, with a token the stand-in issued; returns the token. */
        fun signIn(member: String = "1000001", device: String = "device-1"): String {
            val token = stub.issueToken(member, device)
            db {
                it.addUser(User(1, device, member, "", "", "", "", "", "", "", "", "", "show", "", -1, "deny"))
                it.saveUserToken(token, 1)
            }
            return token
        }

        /** A mail app that takes mailto: intents, so the app's resolveActivity checks find one. */
        fun installMailApp() {
            val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.addActivityIfNotPresent(mail)
            // The DEFAULT category is needed because resolveActivity only matches activities that
            // accept it.
            packageManager.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        }

        /** Deactivates a token on the stand-in, as a sign-out elsewhere would. */
        fun deactivate(token: String, device: String = "device-1") {
            // The token is sent both in the path and as mobile_token, together with the device.
            val connection = URL("${stub.baseUrl()}v1/tokens/$token/deactivate?mobile_token=$token&mobile_device=$device")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            check(connection.responseCode == 200)
        }

        fun setOnline(online: Boolean) {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            // Online means a connected Wi-Fi network; offline leaves no active network at all.
            shadowOf(connectivity).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) else null)
        }
    }
}
