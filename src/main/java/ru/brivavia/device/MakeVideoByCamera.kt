/*
 * A use case with no parameter that hands video capture to the video data source and yields one
 * file.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class MakeVideoByCamera(private val photoDataSource: VideoDataSource) : SingleUseCase<File, Void?>() {

    public override fun execute(params: Void?): Single<File> {
        return photoDataSource.makeVideoByCamera()
    }
}
