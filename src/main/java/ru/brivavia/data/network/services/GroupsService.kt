/*
 * Declares Retrofit endpoints for groups: lookup, membership, paged lists, search, member
 * invitation and creation, all with the CUSTOM_TOKEN_KEY header. Some calls put the group id in
 * the path and others in a query. Joining exists both by numeric id on a v2 path and by alias on a
 * v3 path.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.group.AddedParticipantsResponse
import ru.brivavia.network.response.group.GroupResponse
import ru.brivavia.network.response.group.GroupsResponse
import ru.brivavia.network.response.group.InvitationProgressResponse

interface GroupsService {

    @GET("api/v2/groups/by_id/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getGroup(@Path("id") groupId: Long): Single<GroupResponse>

    @POST("api/v2/groups/join")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun join(@Query("id") groupId: Long): Single<BaseResponse>

    @POST("api/v2/groups/leave")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun leave(@Query("id") groupId: Long): Single<BaseResponse>

    /**
     * A null page leaves the page parameter out of the query.
     */
    @GET("api/v2/groups/all")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getAllGroups(@Query("page") page: Int?): Single<GroupsResponse>

    @GET("api/v2/groups/by_user/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getGroupsForUser(@Path("userId") userId: Long, @Query("page") page: Int?): Single<GroupsResponse>

    /**
     * Because onlyAdminedGroups defaults to null, a two-argument call omits only_admined_groups.
     * includeAllClosedGroups is always sent as true or false.
     */
    @GET("api/v2/groups/autocomplete")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun autocomplete(@Query("search_text") searchText: String,
                     @Query("include_all_closed_groups") includeAllClosedGroups: Boolean,
                     @Query("only_admined_groups")onlyAdminedGroups: Boolean? = null): Single<GroupsResponse>

    /**
     * Retrofit repeats users_ids once per element, so [3, 7] gives users_ids=3&users_ids=7. An
     * empty list adds no users_ids at all.
     */
    @POST("api/v2/groups/add_users")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addParticipants(@Query("group_id") groupId: Long, @Query("users_ids") usersIds: List<Long>): Single<AddedParticipantsResponse>

    /**
     * Creating a group is a GET, with title, description and group type all sent as required query
     * values.
     */
    @GET("api/v3/groups/create")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun create(@Query("title") title: String,
               @Query("description") description: String,
               @Query("group_type") groupType: String): Single<GroupResponse>

    @GET("api/v3/groups/invite_progress")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getInviteProgress(@Query("alias") alias: String): Single<InvitationProgressResponse>

    @POST("api/v3/groups/join")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun joinByAlias(@Query("alias") alias: String): Single<BaseResponse>

}
