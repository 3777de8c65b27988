/*
 * Fetches one page of custom link resources from the files gateway by page number.
 */
package ru.brivavia.files

import ru.brivavia.base.SingleUseCase

class LoadCustomPages(
    private val linksNetworkGateway: FilesNetworkGateway
) : SingleUseCase<List<Resource>, LoadCustomPages.Params>() {

    override fun execute(params: Params) = linksNetworkGateway.getCustomLinks(params.page)

    class Params(val page: Int)
}
