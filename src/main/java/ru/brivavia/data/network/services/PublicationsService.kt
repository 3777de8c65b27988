/*
 * Declares the Retrofit endpoints for feed posts, comments, likes, polls, announcements, ideas,
 * events and complaints. Each returns an RxJava Single that runs its request on subscription.
 * Paged lists come in pairs: a fixed-path method takes a page number, and a getMore or url-taking
 * overload sends a caller-supplied URL with the page appended as a query parameter. Endpoints sit
 * under both api/v2 and api/v3, and several actions such as likes, votes and deletes use GET with
 * ids in the path or query. Every method carries the same static header.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import ru.brivavia.network.requests.AddOptionRequest
import ru.brivavia.network.requests.CreateAnnouncementRequest
import ru.brivavia.network.requests.CreateBadgePublicationRequest
import ru.brivavia.network.requests.CreateCommentRequest
import ru.brivavia.network.requests.CreateEventRequest
import ru.brivavia.network.requests.CreateIdeaRequest
import ru.brivavia.network.requests.CreatePollRequest
import ru.brivavia.network.requests.CreatePublicationRequest
import ru.brivavia.network.requests.CreateRepostPublicationRequest
import ru.brivavia.network.requests.EditPublicationRequest
import ru.brivavia.network.requests.UpdateVotedOptionsRequest
import ru.brivavia.network.requests.complain.PostComplainRequest
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.publications.AnnouncementResponse
import ru.brivavia.network.response.publications.ClearCommentResponse
import ru.brivavia.network.response.publications.PostByIdResponse
import ru.brivavia.network.response.publications.PostIdResponse
import ru.brivavia.network.response.publications.PostResponse
import ru.brivavia.network.response.publications.PostsResponse
import ru.brivavia.network.response.publications.UpdateVotedResponse
import ru.brivavia.network.response.publications.VotingDetailsResponse

interface PublicationsService {
    @POST("api/v3/messages/create")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createPublication(@Body thing: CreatePublicationRequest): Single<PostIdResponse>

    /**
     * commentId is sent as a query parameter of a GET, and the trailing slash in the path is kept
     * as written.
     */
    @GET("api/v3/comments/delete/")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deleteComment(@Query("commentId") commentId: Long): Single<BaseResponse>

    /**
     * Both the id and the new comment text travel in the URL query, and Retrofit URL-encodes the
     * text.
     */
    @GET("api/v3/comments/edit/")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun editComment(
        @Query("commentId") commentId: Long,
        @Query("text") text: String
    ): Single<BaseResponse>

    @GET("api/v3/users/update_defaultfeedtype")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun updateFeedType(@Query("feedType") feedType: String): Single<BaseResponse>

    @POST("api/v3/messages/edit")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun editPublication(@Body thing: EditPublicationRequest): Single<PostByIdResponse>

    @GET("api/v3/messages/in_group/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getGroupPublications(
        @Path("id") groupId: Long,
        @Query("page") page: Int
    ): Single<PostsResponse>

    /**
     * A null mode leaves comments_mode out of the query entirely; any other value is sent as
     * given.
     */
    @GET("api/v3/messages/by_id_plain_text/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getPublicationWithPlainText(
        @Path("id") id: Long,
        @Query("comments_mode") mode: String?
    ): Single<PostByIdResponse>

    @GET("api/v3/comments/plain_text/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getClearComment(@Path("id") commentId: Long): Single<ClearCommentResponse>

    @POST("api/v3/messages/share_post")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createRepostPublication(@Body thing: CreateRepostPublicationRequest): Single<BaseResponse>

    @POST("api/v2/comments/create")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun sendPublicationComment(@Body thing: CreateCommentRequest): Single<BaseResponse>

    @GET("api/v3/messages/from_user/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUserPublications(
        @Path("id") id: Long,
        @Query("showAll") isShowAll: Boolean,
        @Query("page") page: Int
    ): Single<PostsResponse>

    @GET("api/v3/messages/all")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getAllPublications(@Query("page") page: Int): Single<PostsResponse>

    @GET("api/v3/messages/following")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMyFollowingPublications(@Query("page") page: Int): Single<PostsResponse>

    /**
     * Takes the same parameters as getPublicationWithPlainText but uses the by_id path, and a null
     * mode is likewise dropped from the query.
     */
    @GET("api/v3/messages/by_id/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getPublication(
        @Path("id") id: Long,
        @Query("comments_mode") mode: String?
    ): Single<PostByIdResponse>

    /**
     * url is the whole target, with relative values resolved against the base URL. The reply is
     * parsed into PostResponse's nested MoreCommentsStatusResponse type.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreComments(@Url url: String): Single<PostResponse.MoreCommentsStatusResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/messages/complain")
    fun sendPostComplain(@Body thing: PostComplainRequest): Single<BaseResponse>

    /**
     * page is added to whatever query url already carries, so a url of api/v3/messages/all with
     * page 2 requests api/v3/messages/all?page=2.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreAllPublications(@Url url: String, @Query("page") page: Int): Single<PostsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreMyFollowingPublications(
        @Url url: String,
        @Query("page") page: Int
    ): Single<PostsResponse>

    @GET("api/v3/messages/recommended")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getRecommended(@Query("page") page: Int): Single<PostsResponse>

    /**
     * Follows the same url-plus-page pattern as getMoreAllPublications, for the recommended feed.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreRecommended(@Url url: String, @Query("page") page: Int): Single<PostsResponse>

    /**
     * The v3 poll calls post a JSON body and get back an UpdateVotedResponse. The v2 poll calls
     * further down pass message_id and option_index as query parameters and return a plain
     * BaseResponse.
     */
    @POST("api/v3/polls/Update_voted_options")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun updateVotedOptions(@Body thing: UpdateVotedOptionsRequest): Single<UpdateVotedResponse>

    @POST("api/v3/polls/Add_option")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addOption(@Body thing: AddOptionRequest): Single<UpdateVotedResponse>

    /**
     * Overloads the path-based getGroupPublications. Here the String url replaces the whole
     * target, so any group id can reach the server only inside that url.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getGroupPublications(
        @Url url: String,
        @Query("page") page: Int
    ): Single<PostsResponse>

    /**
     * Overloads the path-based getUserPublications. No showAll parameter is added here, so it is
     * sent only if url already contains it.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUserPublications(
        @Url url: String,
        @Query("page") page: Int
    ): Single<PostsResponse>

    /**
     * Pairs with getPublicationsByTopicLabel further down. The label is not a parameter here, so
     * it reaches the server only through url.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMorePublicationsByTopicLabel(
        @Url url: String,
        @Query("page") page: Int
    ): Single<PostsResponse>

    /**
     * message_id, option_index and page are all sent as query parameters of the GET.
     */
    @GET("api/v3/polls/get_voted_user_details")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getVotedUserDetails(
        @Query("message_id") messageId: Long,
        @Query("option_index") optionIndex: Int,
        @Query("page") page: Int
    ): Single<VotingDetailsResponse>

    @GET("api/v2/polls/add_vote")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addVote(
        @Query("message_id") messageId: Long,
        @Query("option_index") optionIndex: Int
    ): Single<BaseResponse>

    /**
     * The option text is sent in the query string, URL-encoded, rather than in a body as with the
     * v3 addOption.
     */
    @GET("api/v2/polls/add_option")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addOldOption(
        @Query("message_id") messageId: Long,
        @Query("option") option: String
    ): Single<BaseResponse>

    @GET("api/v2/polls/remove_vote")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removeVote(
        @Query("message_id") messageId: Long,
        @Query("option_index") optionIndex: Int
    ): Single<BaseResponse>

    /**
     * topicLabel fills a path segment, so Retrofit percent-encodes characters such as spaces in
     * it. page is added as a query parameter.
     */
    @GET("api/v3/messages/by_topic_label/{label}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getPublicationsByTopicLabel(@Path("label") topicLabel: String, @Query("page") page: Int): Single<PostsResponse>

    @GET("api/v3/messages/addlike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addlike(@Path("id") id: Long): Single<BaseResponse>

    @GET("api/v3/messages/removelike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removelike(@Path("id") id: Long): Single<BaseResponse>

    /**
     * Deletion is a GET keyed by the id in the path, the same shape as the like calls above.
     */
    @GET("api/v3/messages/delete/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deletePublication(@Path("id") id: Long): Single<BaseResponse>

    /**
     * Fixed-path first page of announcements; loadMoreAnnouncements below continues from a
     * caller-supplied url.
     */
    @GET("api/v3/messages/announcements")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun loadAnnouncements(@Query("page") page: Int): Single<PostsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun loadMoreAnnouncements(@Url url: String, @Query("page") page: Int): Single<PostsResponse>

    @POST("api/v3/messages/create_badge")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createBadgePublication(@Body thing: CreateBadgePublicationRequest): Single<PostIdResponse>

    /**
     * The other create calls here return PostIdResponse, but this one's reply is parsed as
     * AnnouncementResponse.
     */
    @POST("api/v3/announcements/create")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createAnnouncement(@Body thing: CreateAnnouncementRequest): Single<AnnouncementResponse>

    /**
     * Reuses EditPublicationRequest and PostByIdResponse from editPublication and differs only in
     * its path.
     */
    @POST("api/v3/messages/edit_announcement")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun editAnnouncement(@Body thing: EditPublicationRequest): Single<PostByIdResponse>

    @POST("api/v2/messages/create_idea")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createIdea(@Body thing: CreateIdeaRequest): Single<PostIdResponse>

    @POST("api/v2/messages/create_poll")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createPoll(@Body request: CreatePollRequest): Single<PostIdResponse>

    @POST("api/v2/messages/create_event")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createEvent(@Body request: CreateEventRequest): Single<PostIdResponse>

    /**
     * Comment likes live under api/v2 with the id in the path, separate from the v3 post likes.
     */
    @GET("api/v2/comments/addlike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addCommentLike(@Path("id") commentId: Long): Single<BaseResponse>

    @GET("api/v2/comments/removelike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removeCommentLike(@Path("id") id: Long): Single<BaseResponse>
}
