/*
 * Fetches a discount code for the held token and exposes the outcome as Compose state for a screen
 * to observe. Construction calls loadDiscountCode, which resets the error text, sets codeStatus to
 * LOADING and, when a token exists, launches a coroutine in viewModelScope that calls
 * NetworkUtils. A 200 body goes to parseAndSetDiscountCode, a 400–500 error body goes to
 * parseAndSetErrorString, and every other outcome, including a thrown exception, ends in
 * NETWORK_ERROR. Only codeStatus is observable state, so the plain text fields are written before
 * codeStatus changes. Fixed JSON fixtures and delayed loaders run the same parsers without the
 * network.
 */
package edu.duke.alumni.dukealumni.discount

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import edu.duke.alumni.dukealumni.utilities.NetworkUtils
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * The token is fixed at construction, and init starts the request immediately, so a null token
 * makes the state NETWORK_ERROR before any UI reads it.
 */
class DiscountCodeViewModel(private var token: String?) : ViewModel() {
    // netweork util
    private var networkUtils = NetworkUtils()
    // code status
    var codeStatus by mutableStateOf(DiscountCodeStatus.NOT_INIT)
    // network error details
    private val default_error_title = "Network error"
    private val default_error_detail = "Can't get discount code from server, please try again later."
    var error_title = default_error_title
    var error_detail = default_error_detail
    var error_email = ""
    // QR code and discount code
    var qrCode = ""
    var discountCode = ""

    init {
        loadDiscountCode()
    }

    /**
     * This can be called again as a retry. It resets the error text first so that a new failure
     * without its own title and detail does not show the previous message.
     */
    fun loadDiscountCode() {
        // reset error details to default
        error_title = default_error_title
        error_detail = default_error_detail
        // set to loading state
        codeStatus = DiscountCodeStatus.LOADING
        // The property is copied into a local val because a mutable property cannot be smart-cast
        // to non-null; the local keeps the null check and the call in agreement.
        val token = this.token
        if (token != null) {
            getDiscountCode(token)
            Log.d("AlumniDiscountCode", "loadDiscountCode token present")
        } else {
            Log.d("AlumniDiscountCode", "token is not valid")
            codeStatus = DiscountCodeStatus.NETWORK_ERROR
        }
    }

    private fun getDiscountCode(token: String) {
        viewModelScope.launch {
            try {
                val res: Response<JsonObject> = networkUtils.getMyDiscount(token)
                // The range check below is inclusive, so 404 and 500 both go to error-body
                // parsing, while 503 or a 3xx falls to the unknown branch.
                if (res.code() == 200) {
                    Log.d("AlumniDiscountCode", "get discount code success " + res)
                    val data = res.body()
                    // parse data
                    if (data != null) {
                        parseAndSetDiscountCode(data)
                    } else {
                        Log.d("AlumniDiscountCode", "cannot get body data")
                        codeStatus = DiscountCodeStatus.NETWORK_ERROR
                    }
                } else if (res.code() in 400..500) {
                    Log.d("AlumniDiscountCode", "<network> get discount code failed " + res)
                    // parse error body
                    var errorString = res.errorBody()?.string()
                    // Parsing failures throw out of parseAndSetErrorString, and the surrounding
                    // try turns them into NETWORK_ERROR.
                    parseAndSetErrorString(errorString)
                } else {
                    // unknown status
                    Log.d("AlumniDiscountCode", "get discount code unknown res code")
                    codeStatus = DiscountCodeStatus.NETWORK_ERROR
                }
            } catch (e: Exception) {
                Log.d("AlumniDiscountCode", "get discount exception " + e)
                codeStatus = DiscountCodeStatus.NETWORK_ERROR
            }
        }
    }

    private fun parseAndSetDiscountCode(data: JsonElement) {
        // The element must be a JSON object, or asJsonObject throws. A missing, JSON-null or false
        // is_valid all end in NETWORK_ERROR rather than INVALID.
        var isValid = data.asJsonObject.get("is_valid")?.takeIf {!it.isJsonNull}?.asBoolean
        if (isValid != null && isValid == true) {
            var discount_code = data.asJsonObject.get("discount_code")?.takeIf {!it.isJsonNull}?.asString
            var qr_code = data.asJsonObject.get("qr_code")?.takeIf {!it.isJsonNull}?.asString

            // Both strings are required. For example, a body with is_valid true and a
            // discount_code but a null qr_code leaves the previous codes untouched and reports
            // NETWORK_ERROR.
            if (discount_code != null && qr_code != null) {
                // set
                discountCode = discount_code
                qrCode = qr_code
                codeStatus = DiscountCodeStatus.VALID
                Log.d("AlumniDiscountCode", "parseAndSetDiscountCode code: " + discountCode)
            } else {
                Log.d("AlumniDiscountCode", "parseAndSetDiscountCode parse error")
                codeStatus = DiscountCodeStatus.NETWORK_ERROR
            }
        } else {
            codeStatus = DiscountCodeStatus.NETWORK_ERROR
            Log.d("AlumniDiscountCode", "parseAndSetDiscountCode parse error or not valid")
        }

    }
    private fun getEmailAddressesInString(text: String): String? {
        // Only the first match is returned. The top-level part must be 2 to 6 letters, so a longer
        // suffix is cut to its first six letters.
        var pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}")
        var data = pattern.matcher(text)
        if (data.find()) {
            return data.group()
        }
        return null
    }
    /**
     * This splits at the first occurrence only. For example, input "a=b=c" with "=" yields ("a",
     * "b=c"), and input without the substring yields null.
     */
    fun splitStringBySubstring(input: String, substring: String): Pair<String, String>? {
        val index = input.indexOf(substring)
        val first = if (index != -1) input.substring(0, index) else null
        val last = if (index != -1) input.substring(index + substring.length) else null
        return if (first != null && last != null) Pair(first, last) else null
    }
    private fun parseAndSetErrorString(jsonString: String?) {
        var data = Gson().fromJson(jsonString, JsonElement::class.java)
        // Only the first entry of errors is read, and the rest are ignored.
        var errors = data.asJsonObject.get("errors")?.takeIf {!it.isJsonNull}?.asJsonArray
        var error = errors?.get(0)?.takeIf {!it.isJsonNull}
        if (error != null) {
            var title = error.asJsonObject.get("title")?.takeIf {!it.isJsonNull}?.asString
            var detail = error.asJsonObject.get("detail")?.takeIf {!it.isJsonNull}?.asString
            error_email = ""
            if (title != null && detail != null) {
                error_title = title
                error_detail = detail
                // The title and detail are assigned before the state flips to INVALID, so the
                // recomposed screen shows the server's text rather than the defaults.
                codeStatus = DiscountCodeStatus.INVALID
                Log.d("AlumniDiscountCode", "parseAndSetErrorString " + "$error_title:$error_detail ")
            } else {
                // unknown error
                Log.d("AlumniDiscountCode", "parseAndSetErrorString " + "$error_title:$error_detail ")
                codeStatus = DiscountCodeStatus.NETWORK_ERROR
            }
        } else {
            // unknown error
            codeStatus = DiscountCodeStatus.NETWORK_ERROR
        }
    }


    // test data and fake loaders
    val TEST_DATA_FAILED = """{
  "errors": [
    {
      "title": "Discount Code Not Available",
      "detail": "We have encountered a problem with accessing your alumni discount.\n\nPlease email <a href=\"mailto:help@alumni.example\">help@alumni.example</a> or call <a href=\"tel:555-0100\">555-0100</a> for assistance."
    }
  ]
}        """
    val TEST_DATA_USED = """
{
  "errors": [
    {
      "title": "Discount Code Not Available",
      "detail": "Your alumni discount AL241000000 has already been redeemed this year. "
    }
  ]
}
"""
    val TEST_DATA_SUCCESS = """
{
  "is_valid": true,
  "discount_code": "AL241000000",
  "qr_code": "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"21\" height=\"21\" viewBox=\"0 0 21 21\"><rect width=\"21\" height=\"21\" fill=\"#fff\"/><rect x=\"0\" y=\"0\" width=\"7\" height=\"7\"/></svg>"
}
"""
    val TEST_DATA_INVALID = """
{
    "something not valid"
}
"""

    /**
     * This waits 2000 ms to mimic latency, then runs the error parser on a fixture. It catches
     * exceptions the same way as the real request.
     */
    private fun getDiscountCodeFailTest(token: String) {
        viewModelScope.launch {
            delay(2000)
            try {
                parseAndSetErrorString(TEST_DATA_FAILED)
            } catch (e: Exception) {
                Log.d("AlumniDiscountCode", "get discount exception " + e)
                codeStatus = DiscountCodeStatus.NETWORK_ERROR
            }
        }
    }

    private fun getDiscountCodeAlreadyUsedTest(token: String) {
        viewModelScope.launch {
            delay(2000)
            try {
                parseAndSetErrorString(TEST_DATA_USED)
            } catch (e: Exception) {
                Log.d("AlumniDiscountCode", "get discount exception " + e)
                codeStatus = DiscountCodeStatus.NETWORK_ERROR
            }
        }
    }

    private fun getDiscountCodeSuccessTest(token: String) {
        // The success fixture is parsed into a tree before the coroutine starts. After the delay,
        // the tree goes through the same parser as a live 200 body.
        var data = Gson().fromJson(TEST_DATA_SUCCESS, JsonElement::class.java)
        if (data == null) {
            data = Gson().fromJson(TEST_DATA_SUCCESS, JsonElement::class.java)
        }
        Log.i("AlumniDiscountCode", "getDiscountCodeSuccessTest: " + data)
        viewModelScope.launch {
            delay(2000)
            try {
                parseAndSetDiscountCode(data)
            } catch (e: Exception) {
                Log.d("AlumniDiscountCode", "get discount exception " + e)
                codeStatus = DiscountCodeStatus.NETWORK_ERROR
            }
        }
    }

}
