/*
 * Builds the same request as GetPublication, but calls getPublicationWithPlainText. A null
 * commentsMode sends a null mode; otherwise CommentsMode.mode is passed along with the post id.
 */
package ru.brivavia.publications

import ru.brivavia.base.SingleUseCase

class GetPublicationWithPlainText(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<Post, GetPublicationWithPlainText.Params>() {

    override fun execute(params: Params) = networkGateway.getPublicationWithPlainText(params.postId, params.commentsMode?.mode)

    class Params(val postId: Long, val commentsMode: Publication.CommentsMode?)
}
