package ru.brivavia.base.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

object BitmapUtils {

    private const val SHARED_IMAGE_NAME = "shared_image.png"

    /**
     * Writes the bitmap as a PNG into the cache folder, which the app's FileProvider shares, so the
     * file can be handed to another app. Each call overwrites the one before. Null when writing
     * fails.
     */
    fun createFileFromBitmap(context: Context, bitmap: Bitmap): File? {
        val file = File(context.cacheDir, SHARED_IMAGE_NAME)
        return try {
            FileOutputStream(file).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw IOException("Bitmap was not written")
                }
            }
            file
        } catch (e: IOException) {
            Timber.e(e)
            file.delete()
            null
        }
    }
}
