/*
 * Declares the Retrofit endpoints for reading and updating email notification settings. Each call
 * returns a Single that emits one parsed response, and both carry the same fixed header from their
 * annotations. The update posts the whole AllEmailSettings object as its body.
 */
package ru.brivavia.data.settings.email

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.settings.EmailSettingsResponse
import ru.brivavia.settings.email.AllEmailSettings

interface EmailSettingsService {

    @GET("api/v3/settings/subscribe_notifications")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getEmailSettings(): Single<EmailSettingsResponse>

    @POST("api/v3/settings/update_subscribe_notifications")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun setEmailSettings(@Body settings: AllEmailSettings): Single<BaseResponse>


}
