/*
 * Use case that passes the given file set and chat flag to the network gateway's upload call and
 * returns its list of file info.
 */
package ru.brivavia.files

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.messenger.message.MessageFiles

class UploadFiles(private val filesNetworkGateway: FilesNetworkGateway) : SingleUseCase<List<FileInfo>, UploadFiles.Params>() {

    override fun execute(params: Params): Single<List<FileInfo>> {
        return filesNetworkGateway.uploadFiles(params.filePaths, params.isFromChat)

    }

    /**
     * isFromChat defaults to false when omitted.
     */
    class Params(val filePaths: MessageFiles, val isFromChat: Boolean = false)
}
