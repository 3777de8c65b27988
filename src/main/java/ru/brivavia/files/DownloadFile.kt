/*
 * Downloads a file from a source URL to a file name by delegating to the files gateway, completing
 * with no value.
 */
package ru.brivavia.files

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class DownloadFile(
    private val filesNetworkGateway: FilesNetworkGateway
) : CompletableUseCase<DownloadFile.Params>() {

    override fun execute(params: Params): Completable =
        filesNetworkGateway.downloadFile(params.sourceUrl, params.filename)

    class Params(val sourceUrl: String, val filename: String)
}
