/*
 * Asks the files gateway for a temporary link to a file id and emits it as a string.
 */
package ru.brivavia.files

import ru.brivavia.base.SingleUseCase

class GetTempFileLink(
    private val filesNetworkGateway: FilesNetworkGateway
) : SingleUseCase<String, GetTempFileLink.Params>() {

    override fun execute(params: Params) = filesNetworkGateway.getTempLink(params.fileId)

    class Params(val fileId: String)
}
