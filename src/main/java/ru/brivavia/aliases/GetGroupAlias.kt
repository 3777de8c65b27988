/*
 * Use case that resolves a group name to a Long by passing Params.name to
 * AliasNetworkGateway.getGroupAlias.
 */
package ru.brivavia.aliases

import ru.brivavia.base.SingleUseCase

class GetGroupAlias constructor(
    private val aliasNetworkGateway: AliasNetworkGateway
) : SingleUseCase<Long, GetGroupAlias.Params>() {

    override fun execute(params: Params) = aliasNetworkGateway.getGroupAlias(params.name)

    class Params(val name: String)

}
