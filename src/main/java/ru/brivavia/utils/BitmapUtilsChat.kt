package ru.brivavia.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Prepares pictures for chat avatars: a smaller JPEG in the cache folder, turned upright.
 */
object BitmapUtilsChat {

    private const val MAX_SIDE_PX = 1280
    private const val JPEG_QUALITY = 80

    /**
     * Decodes the image at no more than MAX_SIDE_PX on its longer side (a power-of-two step down,
     * then an exact scale) and writes it as a JPEG into the cache folder. The original is not
     * changed. Re-encoding drops the EXIF data, so the orientation is lost here; fixOrientation
     * reads it back from the original.
     */
    fun compressImage(context: Context, original: File): Single<File> = Single.fromCallable {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("Not an image: ${original.absolutePath}")
        }

        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE_PX) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(original.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: throw IllegalArgumentException("Cannot decode ${original.absolutePath}")

        val longerSide = maxOf(decoded.width, decoded.height)
        val scaled = if (longerSide > MAX_SIDE_PX) {
            val factor = MAX_SIDE_PX.toFloat() / longerSide
            Bitmap.createScaledBitmap(decoded,
                    maxOf(1, Math.round(decoded.width * factor)),
                    maxOf(1, Math.round(decoded.height * factor)),
                    true)
        } else {
            decoded
        }
        writeJpeg(scaled, newCacheFile(context))
    }

    /**
     * Turns the compressed image as the EXIF orientation of the original at originalPath says, and
     * writes the result to a new file. Without a turn (or without EXIF data) the compressed file
     * itself is given back.
     */
    fun fixOrientation(context: Context, compressed: File, originalPath: String): Single<File> = Single.fromCallable {
        val orientation = try {
            ExifInterface(originalPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
        }
        if (matrix.isIdentity) {
            compressed
        } else {
            val bitmap = BitmapFactory.decodeFile(compressed.absolutePath)
                    ?: throw IllegalArgumentException("Cannot decode ${compressed.absolutePath}")
            val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val result = writeJpeg(turned, newCacheFile(context))
            compressed.delete()
            result
        }
    }

    private fun newCacheFile(context: Context) = File(context.cacheDir, "chat_image_${UUID.randomUUID()}.jpg")

    private fun writeJpeg(bitmap: Bitmap, file: File): File {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }
}
