/*
 * Retrofit declaration of the arrival call: a POST to the token's arrive path, with the token
 * placed in the URL as a path segment and the reply returned as raw JSON.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ArrivalService {
    @Headers("Content-Type: application/json", "Accept: application/vnd.api+json")
    @POST(NetworkUtils.PARAM_TOKENS_PATH + "{mobile_token}/" + NetworkUtils.PARAM_ARRIVE_PATH)
    fun postUserArrival(@Path("mobile_token") mobileToken: String?): Call<JsonObject>
}
