/*
 * A use case with no parameter that returns the photo data source's gallery listing as strings.
 */
package ru.brivavia.device

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoadPhotosFromGallery(val photoDataSource: PhotoDataSource) : SingleUseCase<List<String>, Void?>() {

    public override fun execute(params: Void?) : Single<List<String>> {
        return photoDataSource.loadPhotoFromGallery()
    }
}
