/*
 * Passes a group id and user ids to the groups data source and returns its Single of the resulting
 * added participants.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class AddParticipantsUseCase(val groupsDataSource:GroupsDataSource):SingleUseCase<AddedParticipants,AddParticipantsUseCase.Params>() {
    override fun execute(params: Params): Single<AddedParticipants> {
        return groupsDataSource.addParticipants(params.groupId,params.userIds)
    }

    class Params(val groupId:Long,val userIds:List<Long>)
}
