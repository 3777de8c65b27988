/*
 * Declares Retrofit endpoints for event lists and attendance, all carrying the CUSTOM_TOKEN_KEY
 * header. The four GETs all return EventTimeResponse and differ only in path. attendEvent is the
 * one call with a request body, which the configured converter serializes from
 * EventAttendanceBody.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

import ru.brivavia.events.EventAttendanceBody
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.events.EventTimeResponse

interface EventsService {

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/my")
    fun getMyEvents(): Single<EventTimeResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/immediate")
    fun getNearEvents(): Single<EventTimeResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/invited")
    fun getInvitedEvents(): Single<EventTimeResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/past")
    fun getPassedEvents(): Single<EventTimeResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/events/attend")
    fun attendEvent(@Body eventAttendance: EventAttendanceBody): Single<BaseResponse>

}
