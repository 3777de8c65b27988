/*
 * Loads a page of followed publications. Without loadMoreUrl only the page is sent; otherwise the
 * overload gets the URL first, then the page, the reverse of GetAllPublications' argument order.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetMyFollowingPublications(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<PostsData, GetMyFollowingPublications.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        return if (params.loadMoreUrl == null) {
            networkGateway.getMyFollowingPublications(params.page)
        } else {
            networkGateway.getMyFollowingPublications(params.loadMoreUrl, params.page)
        }
    }

    class Params(val loadMoreUrl: String?, val page: Int)
}
