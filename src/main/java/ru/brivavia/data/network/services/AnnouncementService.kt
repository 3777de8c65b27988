/*
 * Declares Retrofit endpoints for announcements. Each returns an RxJava Single and carries the
 * CUSTOM_TOKEN_KEY header. The first two share one GET path and differ only in the group_id query
 * and the response type they parse.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.announcements.AnnouncementResponse
import ru.brivavia.network.response.announcements.AnnouncementSourceResponse

interface AnnouncementService {

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/announcements/get")
    fun getAnnouncements(): Single<AnnouncementSourceResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/announcements/get")
    fun getAnnouncementsForGroup(@Query("group_id") id: Long): Single<AnnouncementResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/announcements/markAsViewed")
    fun readAnnouncement(@Query("id") id: Long): Single<BaseResponse>

}
