/*
 * Fetches a user's posts as a single-result use case, picking between two overloads of the
 * gateway's getUserPublications.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetUserPublications constructor(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<PostsData, GetUserPublications.Params>() {
    /**
     * Represents an input parameters of the use case
     */
    class Params(
            val userId: Long,
            val loadMoreUrl: String?,
            val page: Int
    )

    override fun execute(params: Params): Single<PostsData> {
        return when {
            // A null loadMoreUrl queries by user id and page; otherwise the URL and page are sent
            // and userId is not used.
            params.loadMoreUrl == null -> networkGateway.getUserPublications(params.userId, params.page)
            else -> networkGateway.getUserPublications(params.loadMoreUrl, params.page)
        }
    }
}
