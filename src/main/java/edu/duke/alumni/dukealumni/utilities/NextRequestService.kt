/*
 * Retrofit GET whose whole address is given at call time through @Url, returning a JsonObject.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Url

interface NextRequestService {


    @Headers("Content-Type: application/json", "Accept: application/vnd.api+json")
    @GET
    fun getNextRequest(@Url uri: String?): Call<JsonObject>
}
