/*
 * Declares one POST that sends feedback to support with every value as a URL query parameter, not
 * a body. A null companyTitle, email or phoneNumber is left out of the query.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

import ru.brivavia.network.response.BaseResponse

interface FeedbackService {

    @POST("api/v2/tools/send_to_support")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun sendFeedback(@Query("application_name") appName: String,
                     @Query("company_title") companyTitle: String?,
                     @Query("email") email: String?,
                     @Query("phone_number") phoneNumber: String?,
                     @Query("text") text: String): Single<BaseResponse>

}
