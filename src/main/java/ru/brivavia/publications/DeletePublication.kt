/*
 * Deletes a publication by its id through the gateway, reporting only completion or error as a
 * Completable.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class DeletePublication(
        private val networkGateway: PublicationsNetworkGateway
): CompletableUseCase<DeletePublication.Params>() {

    override fun execute(params: Params): Completable =
            networkGateway.deletePublication(params.postId)

    class Params(val postId: Long)
}
