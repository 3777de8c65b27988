/*
 * Wraps the badge-publication request in a use case whose Completable signals only success or
 * failure. The Params fields go to the gateway unchanged.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class CreateBadgePublicationUseCase(
        private val networkGateway: PublicationsNetworkGateway
): CompletableUseCase<CreateBadgePublicationUseCase.Params>() {

    override fun execute(params: Params): Completable {
        return networkGateway.createBadgePublication(
                params.badgeId, params.text, params.assignToUserIds
        )
    }

    /**
     * No checks are made here, so an empty assignToUserIds list is passed on as is.
     */
    class Params(val badgeId: Long, val text: String, val assignToUserIds: List<String>)
}
