/*
 * Contract for video access: gallery picking, camera recording, gallery listing, and compression
 * of one path into a string or of many paths into files.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

interface VideoDataSource {
    fun pickVideosFromGallery(isMultipleVideoSelection: Boolean): Single<List<File>>
    fun makeVideoByCamera(): Single<File>
    fun loadVideoFromGallery(): Single<List<String>>
    @Throws(IOException::class, URISyntaxException::class)
    fun compressFile(path: String): String
    @Throws(IOException::class, URISyntaxException::class)
    fun compressFiles(list: List<String>): List<File>
}
