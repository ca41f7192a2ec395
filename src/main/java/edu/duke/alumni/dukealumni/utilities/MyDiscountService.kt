/*
 * Retrofit GET for the caller's discount, authenticated by the mobile-token header, returning a
 * JsonObject.
 */
package edu.duke.alumni.dukealumni.utilities

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface MyDiscountService {

    @Headers("Content-Type: application/json", "Accept: application/vnd.api+json")
    @GET("v1/cards/discount")
    fun getMyDiscount(@Header("mobile-token") mobileToken: String?): Call<JsonObject>
}
