/*
 * Fetches recommended posts as a single-result use case, choosing between two gateway calls
 * depending on whether a continuation URL is given.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetRecommendedPublications constructor(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<PostsData, GetRecommendedPublications.Params>() {
    /**
     * Represents an input parameters of the use case
     */
    class Params(
            val loadMoreUrl: String?,
            val page: Int
    )

    override fun execute(params: Params): Single<PostsData> {
        /**
         * A non-null loadMoreUrl goes to getMoreRecommended with the page; when it is null the
         * elvis falls back to getRecommended with the page alone.
         */
        return params.loadMoreUrl?.let { networkGateway.getMoreRecommended(it, params.page) }
                ?: networkGateway.getRecommended(params.page)
    }
}
