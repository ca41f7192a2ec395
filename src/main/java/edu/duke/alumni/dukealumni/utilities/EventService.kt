/*
 * Retrofit interface that sends GET v1/events with the given map as query parameters and returns
 * the raw response body as a Gson JsonObject.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.QueryMap

interface EventService {
    @GET("v1/events")
    @Headers("Content-Type: application/json", "Accept: application/vnd.api+json")
    fun getEvents(@QueryMap queries: Map<String, String?>): Call<JsonObject>
}
