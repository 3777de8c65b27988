/*
 * Declares Retrofit endpoints for the notification feed, push-notification settings, and
 * registering or unregistering this device. Each call returns an RxJava Single that runs its
 * request on subscription. Feed reads pass their count and date as query parameters. Settings
 * changes and device registration post form-encoded fields.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.notifications.NotificationListResponse
import ru.brivavia.network.response.notifications.PushSettingsResponse

interface NotificationsService {
    @GET("api/v2/notifications/get_last_network_notifications")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getLast(@Query("count") countOfPublications: Int): Single<NotificationListResponse>

    /**
     * count and the date string both go into the query as given, URL-encoded by Retrofit, with no
     * date formatting applied here.
     */
    @GET("api/v2/notifications/get_newer")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getNewer(
        @Query("count") count: Int,
        @Query("date") lastNotificationCreatedAt: String
    ): Single<NotificationListResponse>

    /**
     * Every field is nullable, and Retrofit omits any form field whose value is null, so only
     * non-null settings appear in the body. For example, passing only postLike = false sends just
     * postLike=false. Non-null values are written through toString as true or false.
     */
    @POST("api/v3/settings/pushnotifications")
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun setPushNotificationsSettings(
        @Field("postReply") postReply: Boolean?,
        @Field("commentedPost") commentedPost: Boolean?,
        @Field("commentLike") commentLike: Boolean?,
        @Field("postLike") postLike: Boolean?,
        @Field("commentHelpful") commentHelpful: Boolean?,
        @Field("commentMentioned") commentMentioned: Boolean?,
        @Field("postMentioned") postMentioned: Boolean?,
        @Field("addToGroup") addToGroup: Boolean?,
        @Field("inviteToGroup") inviteToGroup: Boolean?,
        @Field("newFollower") newFollower: Boolean?
    ): Single<BaseResponse>

    @GET("api/v3/settings/GetPushNotifications")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getPushNotificationsSettings(): Single<PushSettingsResponse>

    /**
     * Kotlin default arguments fill name and applicationId when a caller leaves them out, so those
     * values reach the form unless overridden.
     */
    @POST("api/v2/notifications/register_android_device")
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun registerToken(
        @Field("registration_id") token: String,
        @Field("app_name") name: String = "BrivaVia",
        @Field("package_id") applicationId: String = "ru.brivavia"
    ): Single<BaseResponse>

    /**
     * Sends the same registration_id and app_name fields as registerToken, but no package_id.
     */
    @POST("api/v2/notifications/unregister_android_device")
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun unregisterToken(
        @Field("registration_id") token: String,
        @Field("app_name") name: String = "BrivaVia"
    ): Single<BaseResponse>

    /**
     * Each id becomes its own notification_ids field, e.g. [5, 9] gives
     * notification_ids=5&notification_ids=9. An empty list sends an empty form.
     */
    @POST("api/v2/notifications/mark_as_read")
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun markAsRead(@Field("notification_ids") onlySpace: List<Long>): Single<BaseResponse>
}
