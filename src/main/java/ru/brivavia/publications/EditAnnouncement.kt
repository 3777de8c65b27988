/*
 * Edits an announcement's text and title through the gateway and emits the Post that the gateway
 * returns.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class EditAnnouncement(
        private val networkGateway: PublicationsNetworkGateway
): SingleUseCase<Post, EditAnnouncement.Params>() {

    /**
     * Text and title are both Strings passed by position, so their order must match the gateway.
     */
    override fun execute(params: Params): Single<Post> =
            networkGateway.editAnnouncement(params.postId, params.text, params.title)

    class Params(val postId: Long, val text: String, val title: String)
}
