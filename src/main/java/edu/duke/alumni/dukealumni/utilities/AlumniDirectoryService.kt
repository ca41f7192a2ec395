/*
 * Retrofit declaration of the directory search: a GET to the profiles path whose query string is
 * built from a map, with the reply returned as a raw Gson JsonObject.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.QueryMap

interface AlumniDirectoryService {
    /**
     * Each map entry becomes a query parameter: the token and the search text.
     */
    @Headers("Content-Type: application/json", "Accept: application/vnd.api+json")
    @GET(NetworkUtils.PARAM_PROFILES_PATH)
    fun getAlumniDirectory(@QueryMap queries: Map<String, String>): Call<JsonObject>
}
