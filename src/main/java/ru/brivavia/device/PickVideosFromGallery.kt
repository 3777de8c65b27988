/*
 * A use case that opens the video data source's gallery picker.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class PickVideosFromGallery(private val photoDataSource: VideoDataSource) : SingleUseCase<List<File>, PickVideosFromGallery.Params?>() {

    public override fun execute(params: Params?): Single<List<File>> {
        // A null params gives false, which asks for single selection.
        return photoDataSource.pickVideosFromGallery(params?.isMultipleVideoSelection?:false)
    }

    class Params(val isMultipleVideoSelection: Boolean)
}
