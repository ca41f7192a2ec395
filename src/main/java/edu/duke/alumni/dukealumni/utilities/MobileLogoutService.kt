/*
 * Retrofit POST that deactivates a mobile token passed in the path, with extra query pairs,
 * returning a JsonObject.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface MobileLogoutService {

    @Headers("Content-Type: application/json", "Accept: application/vnd.api+json")
    @POST("v1/tokens/{mobile_token}/deactivate")
    fun mobileLogout(@Path("mobile_token") mobileToken: String?, @QueryMap queries: Map<String, String>): Call<JsonObject>
}
