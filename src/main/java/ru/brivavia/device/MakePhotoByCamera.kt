/*
 * A use case with no parameter that hands camera capture to the photo data source and yields one
 * file.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class MakePhotoByCamera(val photoDataSource: PhotoDataSource) : SingleUseCase<File, Void?>() {

    public override fun execute(params: Void?) : Single<File> {
        return photoDataSource.makePhotoByCamera()
    }
}
