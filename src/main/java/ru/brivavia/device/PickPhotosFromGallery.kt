/*
 * A use case that opens the photo data source's gallery picker.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class PickPhotosFromGallery(val photoDataSource: PhotoDataSource) : SingleUseCase<List<File>, PickPhotosFromGallery.Params?>() {

    public override fun execute(params: Params?): Single<List<File>> {
        // A null params gives false, which asks for single selection.
        return photoDataSource.pickPhotosFromGallery(params?.isMultiplePhotoSelection?:false)
    }

    class Params(val isMultiplePhotoSelection: Boolean)
}
