/*
 * Joins or leaves a group through the groups data source, choosing the call by a flag in the
 * params.
 */
package ru.brivavia.group

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class ChangeJoinGroupState(private val groupsDataSource: GroupsDataSource): CompletableUseCase<ChangeJoinGroupState.Params>() {
    override fun execute(params: Params): Completable {
        // Joining uses only the alias and leaving uses only the group id, so callers must fill in
        // the field that matches the flag.
        if (params.needJoinGroup)
        {
            return groupsDataSource.joinByAlias(params.alias)
        }
        return groupsDataSource.leaveGroup(params.groupId)
    }

    class Params(val groupId:Long,val alias: String,val needJoinGroup: Boolean)

}
