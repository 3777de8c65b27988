/*
 * Supplies videos to the app. Camera and gallery picking start EmptyMediaActivity, and its result
 * comes back through the shared PhotoPickerManager callback, which is wrapped in a Single. Gallery
 * listing queries MediaStore for file paths directly and drops zero-length entries. Compression
 * writes each path into the app's private compressed folder through SiliCompressor, one file at a
 * time.
 */
package ru.brivavia.data.device.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.iceteck.silicompressorr.SiliCompressor

import io.reactivex.Single

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

import ru.brivavia.R
import ru.brivavia.data.device.photo.EmptyMediaActivity
import ru.brivavia.data.device.photo.PhotoPickerManager
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.device.VideoDataSource

import timber.log.Timber

class VideoRepository(private val activity: Activity) : VideoDataSource {

    override fun makeVideoByCamera(): Single<File> {
        // Camera capture reuses the list-based flow and keeps only the first file delivered.
        return getVideos(EmptyMediaActivity.makeVideoByCamera(activity))
                .map { it[0] }
    }

    override fun pickVideosFromGallery(isMultipleVideoSelection: Boolean): Single<List<File>> {
        return getVideos(
                EmptyMediaActivity.makeVideoFromGallery(activity, isMultipleVideoSelection)
        )
    }

    private fun getVideos(intent: Intent): Single<List<File>> {
        // The picker activity starts as soon as getVideos is called, while the callback below is
        // installed only when the Single is subscribed.
        PhotoPickerManager.subscribe()
        activity.startActivity(intent)
        return Single.create<List<File>> { emitter ->
            val callback = object : PhotoPickerManager.Callback {
                override fun onContentPicked(files: List<File>) {
                    emitter.onSuccess(files)
                }

                override fun onError(t: Throwable?) {
                    Timber.e(t)
                    emitter.onError(t!!)
                }

                override fun onCancel() {}
            }
            // Disposing the Single calls onCancel, which does nothing here.
            emitter.setCancellable { callback.onCancel() }
            // Each subscription assigns its own callback to PhotoPickerManager, replacing any
            // callback that an earlier subscription set.
            PhotoPickerManager.callback = callback
        }
    }

    override fun loadVideoFromGallery(): Single<List<String>> {
        return Single.fromCallable {
            try {
                val videos = getVideosPath(activity)
                removeBrokenVideos(videos)
                videos
            } catch (e: SecurityException) {
                throw NeverAskedAgainPermissionException(
                        activity.getString(R.string.permissions_gallery_denied)
                )
            }
        }
    }

    private fun getVideosPath(context: Context): MutableList<String> {
        val uri: Uri? = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val imagesPath: MutableList<String> = ArrayList()
        val projection = arrayOf(MediaStore.Video.Media.DATA)

        val cursor: Cursor? = context.contentResolver.query(
                uri, projection, null, null, null)
        // Each new path goes to the front and repeats are skipped, so the list reverses cursor
        // order: rows A, B, A give [B, A].
        cursor?.use {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            while (it.moveToNext()) {
                val path: String = it.getString(columnIndex)
                if (!imagesPath.contains(path)) {
                    imagesPath.add(0, path)
                }
            }
            return imagesPath
        }
        // A null cursor yields an empty list.
        return mutableListOf()
    }

    @Throws(IOException::class, URISyntaxException::class)
    override fun compressFile(path: String): String {
        val file = File(path)
        val compressedFolder = File(activity.filesDir, "compressed")
        compressedFolder.mkdirs()
        val compressedFile = File(compressedFolder, file.name)
        // An empty placeholder with the source's name is created in the compressed folder, but the
        // path returned comes from SiliCompressor, not from this file.
        if (!compressedFile.exists()) {
            Timber.i("PATH: " + compressedFile.absolutePath)
            compressedFile.createNewFile()
        }
        return SiliCompressor.with(activity.applicationContext).compressVideo(path, compressedFolder.absolutePath)
    }

    @Throws(IOException::class, URISyntaxException::class)
    override fun compressFiles(list: List<String>): List<File> {
        // Files are compressed one after another, and the first exception aborts the whole list.
        return list.map {
            val path = compressFile(it)
            File(path)
        }
    }

    private fun removeBrokenVideos(imagesPath: MutableList<String>) {
        // Walking the indices backwards keeps removeAt from shifting entries not yet checked.
        // File.length is also 0 for a missing file, so absent paths are dropped too.
        for (i in imagesPath.indices.reversed()) {
            val file = File(imagesPath[i])
            if (file.length() == 0L) {
                imagesPath.removeAt(i)
            }
        }
    }
}
