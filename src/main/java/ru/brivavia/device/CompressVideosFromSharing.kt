/*
 * Passes a list of shared video path strings to the video data source for compression and returns
 * its files.
 */
package ru.brivavia.device

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

import ru.brivavia.base.UseCase

class CompressVideosFromSharing(private val videoDataSource: VideoDataSource) : UseCase<List<File>, CompressVideosFromSharing.Params> {

    /**
     * Both exceptions come from compressFiles; execute does not catch them, so they reach the
     * caller.
     */
    @Throws(IOException::class, URISyntaxException::class)
    override fun execute(params: CompressVideosFromSharing.Params): List<File> {
        return videoDataSource.compressFiles(params.items)
    }

    class Params(val items: List<String>)
}
