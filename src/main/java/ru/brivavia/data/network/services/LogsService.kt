/*
 * Declares one form POST that sends a log entry to the caller's URL without the CUSTOM_TOKEN_KEY
 * header. The Date field is turned into text by Retrofit's string converter.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import java.util.Date

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

import ru.brivavia.network.response.BaseResponse

interface LogsService {

    @FormUrlEncoded
    @POST
    fun sendLog(@Url url: String,
                @Field("priority") priority: Int,
                @Field("tag") tag: String,
                @Field("message") message: String,
                @Field("date") date: Date): Single<BaseResponse>

}
