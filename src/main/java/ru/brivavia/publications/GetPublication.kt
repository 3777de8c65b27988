/*
 * Loads one post by id. A null commentsMode sends a null mode; otherwise its mode value goes to
 * the gateway.
 */
package ru.brivavia.publications

import ru.brivavia.base.SingleUseCase

class GetPublication(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<Post, GetPublication.Params>() {

    override fun execute(params: Params) = networkGateway.getPublication(params.postId, params.commentsMode?.mode)

    class Params(val postId: Long, val commentsMode: Publication.CommentsMode?)
}
