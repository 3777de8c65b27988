/*
 * Edits a publication's text through the gateway and emits the Post returned by the gateway.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class EditPublication(
        private val networkGateway: PublicationsNetworkGateway
): SingleUseCase<Post, EditPublication.Params>() {

    override fun execute(params: Params): Single<Post> =
            networkGateway.editPublication(params.postId, params.text)

    class Params(val postId: Long, val text: String)
}
