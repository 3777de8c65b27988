/*
 * Toggles a comment like: isLiked is the current state, so true removes the like on the comment id
 * and false adds one, returned as the gateway's Completable.
 */
package ru.brivavia.publications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class ChangeCommentLike(
    private val networkGateway: PublicationsNetworkGateway
) : CompletableUseCase<ChangeCommentLike.Params>() {

    override fun execute(params: Params): Completable {
        return if (params.isLiked) {
            networkGateway.removeCommentLike(params.comment.id)
        } else {
            networkGateway.addCommentLike(params.comment.id)
        }
    }

    class Params(val isLiked: Boolean, val comment: Post.Comment)
}
