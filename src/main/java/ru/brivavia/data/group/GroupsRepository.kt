/*
 * Serves group data from two sources: the default shared preferences, which keep a Doc list as
 * JSON under one key, and GroupsService, whose responses the mappers at the end of the file
 * convert. saveLoadedDocsInFullscreen writes the Gson form that getLoadedDocsInFullscreen parses
 * back. Network methods pass each call through RestApi.prepareRequest, map the body and subscribe
 * on io. The leave and join actions drop the body and report only success or failure.
 */
package ru.brivavia.data.group

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.GroupsService
import ru.brivavia.files.Doc
import ru.brivavia.group.AddedParticipants
import ru.brivavia.group.Group
import ru.brivavia.group.GroupsDataSource
import ru.brivavia.network.response.group.GroupsResponse
import ru.brivavia.Image
import ru.brivavia.data.users.toModel
import ru.brivavia.group.GroupType
import ru.brivavia.network.response.group.AddedParticipantsResponse

class GroupsRepository(private val rxSchedulers: RxSchedulers, private val gson: Gson, context: Context)
    : GroupsDataSource {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val groupsService = RestApi.createService(GroupsService::class.java)

    private companion object {
        // The single key that both fullscreen-docs methods read and write.
        const val FULLSCREEN_DOCS = "docs.fullscreen"
    }

    /**
     * Before anything is saved, getString gives null and Gson returns null for null input; that,
     * like a saved null list, is read as an empty list.
     */
    override fun getLoadedDocsInFullscreen() = Single.fromCallable {
        val str = prefs.getString(FULLSCREEN_DOCS, null)
        gson.fromJson<List<Doc>>(str, object : TypeToken<List<Doc>>() {}.type) ?: emptyList()
    }.subscribeOn(rxSchedulers.computation)

    /**
     * commit writes synchronously and its boolean result is ignored. Because there is no
     * subscribeOn, the write runs on whichever thread subscribes. A null argument is stored as the
     * JSON text null.
     */
    override fun saveLoadedDocsInFullscreen(docs: List<Doc>?) = Completable.fromCallable {
        prefs.edit().putString(FULLSCREEN_DOCS, gson.toJson(docs)).commit()
    }

    /**
     * Emits only the data part of the response.
     */
    override fun getInvitationProgress(alias: String) = RestApi.prepareRequest(groupsService.getInviteProgress(alias))
            .map { it.data }
            .subscribeOn(rxSchedulers.io)

    /**
     * Each group on the page is converted with GroupsResponse.Group.toModel, and an empty page
     * gives an empty list.
     */
    override fun getAllGroups(page: Int): Single<List<Group>> = RestApi.prepareRequest(groupsService.getAllGroups(page))
            .map(GroupsResponse::groups)
            .map { it.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)

    override fun getGroupsForUser(userId: Long, page: Int): Single<List<Group>> = RestApi
            .prepareRequest(groupsService.getGroupsForUser(userId, page))
            .map(GroupsResponse::groups)
            .map { it.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)

    override fun create(title: String, description: String, groupType: String): Single<Group> =
            RestApi.prepareRequest(groupsService.create(title, description, groupType))
                    .map { it.group.toModel() }
                    .subscribeOn(rxSchedulers.io)

    override fun addParticipants(groupId: Long, users: List<Long>): Single<AddedParticipants> =
            RestApi.prepareRequest(groupsService.addParticipants(groupId, users))
                    .map { it.toModel() }
                    .subscribeOn(rxSchedulers.io)

    /**
     * The response body is discarded, as in joinGroup and joinByAlias. The Completable completes
     * on success and passes on any request error.
     */
    override fun leaveGroup(groupId: Long): Completable = RestApi.prepareRequest(groupsService.leave(groupId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    override fun joinGroup(groupId: Long): Completable = RestApi.prepareRequest(groupsService.join(groupId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    override fun joinByAlias(alias: String): Completable = RestApi.prepareRequest(groupsService.joinByAlias(alias))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    override fun getGroup(groupId: Long): Single<Group> = RestApi.prepareRequest(groupsService.getGroup(groupId))
            .map { it.group.toModel() }
            .subscribeOn(rxSchedulers.io)

    override fun autoComplete(searchText: String): Single<List<Group>> = RestApi
            .prepareRequest(groupsService.autocomplete(searchText, true))
            .map(GroupsResponse::groups)
            .map { it.map { it.toModel() }}
            .subscribeOn(rxSchedulers.io)

}

/**
 * The creator's Image is built from the group's own photo_file_url and photo_file_url_large. A
 * missing stats object gives a Stats with both counts null.
 */
fun GroupsResponse.Group.toModel(): Group {
    return Group(
        id,
        createdAt,
        web_url,
        url,
        main_alias,
        title,
        description,
        GroupType.parse(type),
        Group.Creator(created_by_user_id, Image(photo_file_url, photo_file_url, photo_file_url_large)),
        photo_file_url,
        photo_file_url_large,
        photo_file_url_original,
        is_joined_by_current_user,
        only_group_admin_can_create_posts,
        current_user_can_publish_announcements,
        Group.Stats(stats?.members, stats?.messages))
}

/**
 * A missing list stays null instead of becoming empty, so callers must handle null for either
 * group.
 */
fun AddedParticipantsResponse.toModel(): AddedParticipants {
    return AddedParticipants(added_to_group?.map { it.toModel() }, invited_to_group?.map { it.toModel() })
}
