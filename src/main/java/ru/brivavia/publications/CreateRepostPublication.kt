/*
 * Reposts an existing post via the gateway, with added text, and reports only completion or error
 * as a Completable.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class CreateRepostPublication(
        private val networkGateway: PublicationsNetworkGateway
): CompletableUseCase<CreateRepostPublication.Params>() {

    override fun execute(params: Params): Completable {
        return networkGateway.createRepostPublication(
                params.text, params.sharedPostId, params.groupId, params.assignToUserIds
        )
    }

    /**
     * Unlike the other create use cases, groupId here cannot be null. assignToUserIds defaults to
     * null.
     */
    class Params(
            val text: String, val sharedPostId: Long, val groupId: Long,
            val assignToUserIds: List<String>? = null
    )
}
