/*
 * Fetches invitation progress for a group alias from the groups data source and returns it as a
 * Single; the params carry only the alias.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.group.InvitationProgress

class GetInvitationProgressUseCase(val groupsDataSource: GroupsDataSource):SingleUseCase<InvitationProgress,GetInvitationProgressUseCase.Params>()  {
    override fun execute(params: Params): Single<InvitationProgress> {
        return groupsDataSource.getInvitationProgress(params.alias)
    }

    class Params(val alias:String)
}
