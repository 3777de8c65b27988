/*
 * Loads one wiki by its id through the wiki gateway, not the files gateway.
 */
package ru.brivavia.files

import ru.brivavia.base.SingleUseCase
import ru.brivavia.wiki.WikiNetworkGateway

class GetWiki(
    private val wikiNetworkGateway: WikiNetworkGateway
) : SingleUseCase<Wiki, GetWiki.Params>() {

    override fun execute(params: Params) = wikiNetworkGateway.loadWiki(params.wikiId)

    class Params(val wikiId: Long)
}
