/*
 * Toggles a post like: when isLiked is true the like on the post id is removed, otherwise one is
 * added, returned as the gateway's Completable.
 */
package ru.brivavia.publications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class ChangePostLike(
    private val networkGateway: PublicationsNetworkGateway
) : CompletableUseCase<ChangePostLike.Params>() {

    override fun execute(params: Params): Completable {
        return if (params.isLiked) {
            networkGateway.removePostLike(params.post.id)
        } else {
            networkGateway.addPostLike(params.post.id)
        }
    }

    class Params(val isLiked: Boolean, val post: Post)
}
