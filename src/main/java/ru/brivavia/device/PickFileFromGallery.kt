/*
 * A use case that opens the file data source's system picker.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class PickFileFromGallery(private val fileDataSource: FileDataSource) : SingleUseCase<List<File>, PickFileFromGallery.Params?>() {

    public override fun execute(params: Params?): Single<List<File>> {
        // A null params gives false, which asks for single selection.
        return fileDataSource.pickFileFromSystem(params?.isMultiplePhotoSelection?:false)
    }

    class Params(val isMultiplePhotoSelection: Boolean)
}
