/*
 * Declares reactive group operations: creating, paged listing per user or overall, autocomplete
 * search, joining by id or alias, leaving, loading one group, invitation progress by alias, adding
 * participants, and reading or saving docs opened in fullscreen.
 */
package ru.brivavia.group

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.files.Doc
import ru.brivavia.network.response.group.InvitationProgress

interface GroupsDataSource {

    fun create(
        title: String,
        description: String,
        groupType: String
    ): Single<Group>

    fun getGroupsForUser(
        userId: Long,
        page: Int
    ): Single<List<Group>>

    fun autoComplete(searchText: String): Single<List<Group>>

    /**
     * Joins by the alias string, while joinGroup takes the numeric id.
     */
    fun joinByAlias(alias: String): Completable

    fun joinGroup(groupId: Long): Completable

    fun leaveGroup(groupId: Long): Completable

    fun getGroup(groupId: Long): Single<Group>

    fun getInvitationProgress(alias: String): Single<InvitationProgress>

    fun getAllGroups(page: Int): Single<List<Group>>

    fun addParticipants(
        groupId: Long,
        users: List<Long>
    ): Single<AddedParticipants>

    fun getLoadedDocsInFullscreen(): Single<List<Doc>>
    fun saveLoadedDocsInFullscreen(docs: List<Doc>?): Completable
}
