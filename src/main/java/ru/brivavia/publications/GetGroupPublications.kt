/*
 * Loads group publications page by page. The first request uses userId and page, while a non-null
 * loadMoreUrl switches to the load-more call, which does not receive userId.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetGroupPublications(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<PostsData, GetGroupPublications.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        return if (params.loadMoreUrl == null) {
            networkGateway.getGroupPublications(params.userId, params.page)
        } else {
            networkGateway.getMoreGroupPublications(params.loadMoreUrl, params.page)
        }
    }

    class Params(val userId: Long, val loadMoreUrl: String?, val page: Int)
}
