/*
 * Fetches the next batch of comments from a load-more URL alone, with no page number or post id
 * passed.
 */
package ru.brivavia.publications

import ru.brivavia.base.SingleUseCase

class GetMoreComments(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<Post.Comments, GetMoreComments.Params>() {

    override fun execute(params: Params) = networkGateway.getMoreComments(params.loadMoreUrl)

    class Params(val loadMoreUrl: String)
}
