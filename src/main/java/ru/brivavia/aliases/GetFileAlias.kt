/*
 * Use case that resolves a file name to a FileAlias by passing Params.name to
 * AliasNetworkGateway.getFileAlias.
 */
package ru.brivavia.aliases

import ru.brivavia.base.SingleUseCase

class GetFileAlias constructor(
    private val aliasNetworkGateway: AliasNetworkGateway
) : SingleUseCase<FileAlias, GetFileAlias.Params>() {

    override fun execute(params: Params) = aliasNetworkGateway.getFileAlias(params.name)

    class Params(val name: String)

}
