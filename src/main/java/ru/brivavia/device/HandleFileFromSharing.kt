/*
 * A single-result use case that turns shared URI strings into files by passing them to the file
 * data source's pickFileFromUri.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class HandleFileFromSharing(private val fileDataSource: FileDataSource) : SingleUseCase<List<File>, HandleFileFromSharing.Params>() {

    public override fun execute(params: HandleFileFromSharing.Params) : Single<List<File>> {
        return fileDataSource.pickFileFromUri(params.list)
    }

    class Params(val list: List<String>)
}
