/*
 * Shows the alumni discount screen. The activity reads an optional token from its launch intent,
 * hands it to a DiscountCodeViewModel, and sets a Compose tree whose middle section depends on the
 * model's codeStatus. The header, with its logo and back button, and the bottom button that opens
 * the store page in a Custom Tab appear in every state. Between them, the status selects one of
 * four views: the QR code with its code, an error title with HTML detail, a loading spinner, or
 * nothing. Only the network-error state adds a retry button, which calls the model's
 * loadDiscountCode.
 */
package edu.duke.alumni.dukealumni.discount

import android.app.Activity
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.text.HtmlCompat
import com.caverock.androidsvg.SVG
import edu.duke.alumni.dukealumni.R
import edu.duke.alumni.dukealumni.ui.theme.DAATheme

/**
 * Works without a token as well; in that case null is passed on to the model.
 */
class DiscountCodeActivity: ComponentActivity() {

    /**
     * Stays null when the intent has no extras or no token_param entry, and is only set in
     * onCreate.
     */
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            token = extras.getString("token_param")
            // Logs only whether a token was found, never the token itself.
            Log.d("AlumniDiscountCode", "discount activity token ${if (token == null) "No valid token" else "present"}")
        }
        // A new model is built on every onCreate call, so a recreated activity gets a fresh model
        // built from the same intent token.
        val model = DiscountCodeViewModel(token)
        setContent {
            DAATheme(false) {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    DiscountCodeView(modifier = Modifier.padding(innerPadding), viewModel = model)
                }
            }
        }
    }
}

@Composable
fun DiscountCodeView(modifier: Modifier = Modifier, viewModel: DiscountCodeViewModel) {
    val context = LocalContext.current
    Column(
        modifier
            .fillMaxSize()
            , verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top)
            , horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header column and its logo are built on the caller's modifier rather than a fresh
        // Modifier, so whatever the caller passes (here the scaffold padding) applies to them as
        // well as to the outer column.
        Column(modifier
            .background(colorResource(R.color.colorPrimaryDark))
            .fillMaxWidth()
            , verticalArrangement = Arrangement.Top
            , horizontalAlignment = Alignment.Start
        ) {
            Image(painter = painterResource(id = R.mipmap.logo),
                contentDescription = "logo image",
                modifier = modifier
                    .fillMaxWidth()
                    .height(75.dp)
            )
            TextButton({
                // Because of as?, a context that is not an Activity makes the back button do
                // nothing instead of throwing.
                val activity = context as? Activity
                activity?.finish()
            }
                , Modifier.padding(start=8.dp)) {
                Icon(Icons.Outlined.ArrowBack
                    , contentDescription = "Close Discount Code Screen")
            }
        }
        // Chooses the middle section from the model's status. NOT_INIT leaves it empty, so only
        // the header and the store button show.
        when (viewModel.codeStatus) {
            DiscountCodeStatus.NOT_INIT -> {}
            DiscountCodeStatus.VALID -> QrCodeView(viewModel)
            DiscountCodeStatus.INVALID -> ErrorMsgView(viewModel)
            // Uses the same error view as INVALID, plus a retry button.
            DiscountCodeStatus.NETWORK_ERROR -> ErrorMsgView(viewModel,true)
            DiscountCodeStatus.LOADING -> LoadingView()
            else -> {}
        }
        Button(
            {
                // The store button is shown in every state, including loading and errors, and
                // opens a fixed URL in a Custom Tab.
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(context
                    , Uri.parse("https://store.example/index.php/alumni-discount/"))
            }
            , Modifier.padding(top = 36.dp)
            , shape = RectangleShape
            , colors = ButtonDefaults.buttonColors(colorResource(R.color.dukeGreen))
        ) {
            Text(stringResource(R.string.go_duke_discount))
            Icon(Icons.Outlined.KeyboardArrowRight
                , contentDescription = "Go to discount site")
        }
    }
}

@Composable
fun QrCodeView(viewModel: DiscountCodeViewModel) {
    Column(modifier = Modifier.fillMaxWidth()
        , verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top)
        , horizontalAlignment = Alignment.CenterHorizontally
    ){
        Text(text = "Discount Code"
            , Modifier
                .padding(vertical = 24.dp)
                .padding(horizontal = 48.dp)
            , fontSize = 28.sp
            , fontWeight = FontWeight.Bold
            , textAlign = TextAlign.Center
            , lineHeight = 36.sp)
        // qrCode must hold SVG markup, because SvgImage parses it directly.
        SvgImage(viewModel.qrCode)
        Text(text = "CODE: ${viewModel.discountCode}"
            , fontSize = 20.sp)
    }
}

@Composable
fun SvgImage(svgString: String,size: Dp = 190.dp) {
    // Parsing and rendering run again on every recomposition of SvgImage, because nothing here is
    // remembered.
    val svg = SVG.getFromString(svgString)
    val drawable = PictureDrawable(svg.renderToPicture())
    // The bitmap takes the picture's own pixel size and is then scaled into a square size box,
    // which is 190dp by default.
    Image(
        bitmap = drawable
            .toBitmap()
            .asImageBitmap(),
        contentDescription = "Discount QRCode",
        modifier = Modifier.size(size = size)
    )
}

@Composable
fun ErrorMsgView(viewModel: DiscountCodeViewModel, isNetworkError: Boolean = false) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top)
        , horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = viewModel.error_title
            , Modifier
                .padding(vertical = 24.dp)
                .padding(horizontal = 48.dp)
            , fontSize = 28.sp
            , fontWeight = FontWeight.Bold
            , textAlign = TextAlign.Center
            , lineHeight = 36.sp)
        // The factory runs only when the TextView is first created and there is no update block,
        // so the text is taken from error_detail once and not refreshed while this view stays on
        // screen.
        AndroidView(modifier = Modifier.padding(horizontal = 48.dp),
            factory = { context ->
                // error detail is shown as HTML, with line breaks turned into <br>
                val htmlString = "<font color='#000000'>" +
                    viewModel.error_detail.replace("\n","<br>") +
                    "</font>"
                TextView(context).apply {
                    // The black font tag keeps the detail text dark whatever colour the TextView
                    // would otherwise use.
                    text = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    // TextView.setTextSize(float) reads the value as sp, so this matches the 20.sp
                    // used for the code text on the QR screen.
                    textSize = 20F
                    // Lets anchor links inside error_detail respond to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                    autoLinkMask = Linkify.WEB_URLS
                }
            },
        )
        // Only the NETWORK_ERROR branch passes true, so an INVALID status shows no retry button.
        if (isNetworkError) {
            val shape = RoundedCornerShape(8.dp)
            Button({
                // load discount code, again
                viewModel.loadDiscountCode()
            }
                , Modifier.padding(vertical = 48.dp)
                , shape = shape
            ) {
                Icon(Icons.Outlined.Refresh
                    , contentDescription = "Try load discount code again"
                    , Modifier.padding(horizontal = 8.dp))
                Text("TRY AGAIN")
            }

        }
    }
}

@Composable
fun LoadingView() {
    // Fills the space below the header and centres the spinner and message in it.
    Column(modifier = Modifier
        .fillMaxSize()
        , verticalArrangement = Arrangement.Center
        , horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Indeterminate spinner with no progress value; it keeps turning until the status moves
        // away from LOADING.
        CircularProgressIndicator(
            modifier = Modifier.width(48.dp)
        )
        Text(text = "Loading discount code..."
            , Modifier.padding(horizontal = 48.dp, vertical = 24.dp)
        )
    }
}

@Preview(showBackground = true)
@Composable
fun DiscountCodeViewPreview() {
    // Renders only the theme with no content inside, so the preview shows an empty screen.
    DAATheme {
    }
}
