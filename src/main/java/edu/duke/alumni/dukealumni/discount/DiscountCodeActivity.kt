package edu.duke.alumni.dukealumni.discount

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import edu.duke.alumni.dukealumni.ui.theme.DAATheme

class DiscountCodeActivity: ComponentActivity() {

    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            // Stays null when there are no extras or no "token_param" key, and the model is then
            // built with null.
            token = extras.getString("token_param")
            // Logs only whether a token exists, never its value.
            Log.d("AlumniDiscountCode", "discount activity token ${if (token == null) "No valid token" else "present"}")
        }
        // Built outside setContent, so recomposition reuses this one model.
        val model = DiscountCodeViewModel(token)
        setContent {
            DAATheme(false) {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    DiscountCodeView(modifier = Modifier.padding(innerPadding), vm = model)
                }
            }
        }
    }
}
