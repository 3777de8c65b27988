/*
 * Loads a docs page either by folder, group and page or by following a load-more URL. The subtype
 * of the params picks which gateway call runs.
 */
package ru.brivavia.files

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetDocs(
    private val filesNetworkGateway: FilesNetworkGateway
) : SingleUseCase<Docs, GetDocs.BaseParams>() {

    /**
     * BaseParams is open, so any other subclass, or a bare BaseParams, reaches the else branch and
     * throws here.
     */
    override fun execute(params: BaseParams): Single<Docs> = when (params) {
        is Params -> filesNetworkGateway.getDocs(params.parentFolderId, params.groupId, params.page)
        is ParamsForLoadMore -> filesNetworkGateway.getMoreDocs(params.loadMoreUrl)
        else -> throw IllegalArgumentException("Unknown type of GetDocs.BaseParams")
    }

    open class BaseParams

    class Params(val parentFolderId: Long?, val groupId: Long?, val page: Int? = null) : BaseParams()

    class ParamsForLoadMore(val loadMoreUrl: String) : BaseParams()
}
