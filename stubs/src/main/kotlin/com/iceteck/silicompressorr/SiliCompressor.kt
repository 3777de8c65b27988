// Stand-in for SiliCompressor, a video codec that no registry serves: this machine has no codec,
// so "compressing" writes the video unchanged into the destination folder and returns its path.
package com.iceteck.silicompressorr

import android.content.Context

import java.io.File
import java.io.FileNotFoundException

class SiliCompressor private constructor(private val context: Context) {

    companion object {
        @JvmStatic
        fun with(context: Context) = SiliCompressor(context.applicationContext ?: context)
    }

    /**
     * Writes <name>-compressed.mp4 into destinationDir and returns its absolute path.
     */
    fun compressVideo(videoFilePath: String, destinationDir: String): String {
        val source = File(videoFilePath)
        if (!source.isFile) throw FileNotFoundException(videoFilePath)
        val dir = File(destinationDir).apply { mkdirs() }
        val output = File(dir, source.nameWithoutExtension + "-compressed.mp4")
        source.copyTo(output, overwrite = true)
        return output.absolutePath
    }
}
