/*
 * A use case that passes shared photo URI strings straight to the photo data source and returns
 * its Single of files.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class HandlePhotosFromSharing(val photoDataSource: PhotoDataSource) : SingleUseCase<List<File>, HandlePhotosFromSharing.Params>() {

    public override fun execute(params: Params): Single<List<File>> {
        return photoDataSource.handlePhotoUri(params.array)
    }

    class Params(val array: List<String>)
}
