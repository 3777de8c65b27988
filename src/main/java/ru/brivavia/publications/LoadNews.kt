/*
 * Loads news posts as a single-result use case, choosing between two gateway calls depending on
 * whether a continuation URL is given.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoadNews constructor(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<PostsData, LoadNews.Params>() {
    /**
     * Represents an input parameters of the use case
     */
    class Params(
            val loadMoreUrl: String?,
            val page: Int
    )

    override fun execute(params: Params): Single<PostsData> {
        /**
         * A non-null loadMoreUrl goes to loadMoreNews with the page; when it is null the elvis
         * falls back to loadNews.
         */
        return params.loadMoreUrl?.let { networkGateway.loadMoreNews(it, params.page) }
                ?: networkGateway.loadNews(params.page)
    }
}
