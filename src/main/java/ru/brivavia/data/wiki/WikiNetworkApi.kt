/*
 * Fetches a wiki entry by id from the REST service and converts the response into the Wiki model
 * on the io scheduler.
 */
package ru.brivavia.data.wiki

import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.WikiService
import ru.brivavia.files.Wiki
import ru.brivavia.network.response.files.WikiObjectResponse
import ru.brivavia.wiki.WikiNetworkGateway

class WikiNetworkApi(private val rxSchedulers: RxSchedulers) : WikiNetworkGateway {

    private val wikiService = RestApi.createService(WikiService::class.java)

    override fun loadWiki(wikiId: Long): Single<Wiki> {
        // The call goes through RestApi.prepareRequest before mapping, and subscribeOn runs the
        // whole chain on the io scheduler.
        return RestApi.prepareRequest(wikiService.getWiki(wikiId))
            .map { result -> result.toModel() }
            .subscribeOn(rxSchedulers.io)
    }
}

/**
 * Copies the fields of the nested wiki object into the Wiki constructor in this order.
 */
fun WikiObjectResponse.toModel(): Wiki {
    val wiki = this.wiki
    return Wiki(wiki.id, wiki.name, wiki.webUrl, wiki.url, wiki.bodyHtml)
}
