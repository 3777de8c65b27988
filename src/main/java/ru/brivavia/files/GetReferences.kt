package ru.brivavia.files

import ru.brivavia.base.SingleUseCase

class GetReferences(
    private val filesNetworkGateway: FilesNetworkGateway
) : SingleUseCase<List<Category>, Void?>() {

    /**
     * Takes no params; with the Void? type argument, callers pass null.
     */
    override fun execute(params: Void?) = filesNetworkGateway.getReferences()
}
