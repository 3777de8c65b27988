/*
 * Deletes a comment through the gateway and completes or fails according to the gateway's
 * Completable.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class DeleteComment(
        private val networkGateway: PublicationsNetworkGateway
): CompletableUseCase<DeleteComment.Params>() {

    /**
     * Only the id of the given comment is sent to the gateway.
     */
    override fun execute(params: Params): Completable =
            networkGateway.deleteComment(params.comment.id)

    class Params(val comment: Post.Comment)
}
