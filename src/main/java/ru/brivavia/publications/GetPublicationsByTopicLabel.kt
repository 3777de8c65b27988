/*
 * Pages through publications that have a topic label. The first page is requested by label and
 * page number. Once a loadMoreUrl exists it takes the label's place, and that call does not
 * receive the label.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPublicationsByTopicLabel(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<PostsData, GetPublicationsByTopicLabel.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        return if (params.loadMoreUrl == null) {
            networkGateway.getPublicationsByTopicLabel(params.label, params.page)
        } else {
            networkGateway.getMorePublicationsByTopicLabel(params.loadMoreUrl, params.page)
        }
    }

    class Params(val label: String, val loadMoreUrl: String?, val page: Int)
}
