/*
 * Loads one page of all publications. With no loadMoreUrl only the page number is sent; otherwise
 * the gateway overload gets the page and then the URL.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetAllPublications(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<PostsData, GetAllPublications.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        return if (params.loadMoreUrl == null) {
            networkGateway.getAllPublications(params.page)
        } else {
            networkGateway.getAllPublications(params.page, params.loadMoreUrl)
        }
    }

    class Params(val loadMoreUrl: String?, val page: Int)
}
