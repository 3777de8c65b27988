/*
 * Creates an idea through the network gateway and emits the Long value it returns. Params fields
 * are forwarded in declared order.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CreateIdeaUseCase(
        private val networkGateway: PublicationsNetworkGateway
): SingleUseCase<Long, CreateIdeaUseCase.Params>() {

    /**
     * The four text fields are all Strings matched to the gateway by position, so a reordering
     * would compile silently. A null groupId or fileIds passes straight through.
     */
    override fun execute(params: Params): Single<Long> = networkGateway.createIdea(
            params.title, params.problem, params.solution, params.results,
            params.groupId, params.fileIds
    )

    class Params(
            val title: String,
            val problem: String,
            val solution: String,
            val results: String,
            val groupId: Long?,
            val fileIds: List<String>?
    )
}
