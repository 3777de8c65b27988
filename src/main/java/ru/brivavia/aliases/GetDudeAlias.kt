/*
 * Use case that resolves a dude name to a Long by passing Params.name to
 * AliasNetworkGateway.getDudeAlias.
 */
package ru.brivavia.aliases

import ru.brivavia.base.SingleUseCase

class GetDudeAlias constructor(
    private val aliasNetworkGateway: AliasNetworkGateway
) : SingleUseCase<Long, GetDudeAlias.Params>() {

    override fun execute(params: Params) = aliasNetworkGateway.getDudeAlias(params.name)

    class Params(val name: String)

}
