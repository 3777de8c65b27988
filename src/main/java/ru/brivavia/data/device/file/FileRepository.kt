/*
 * Turns file picking into a Single. One path launches EmptyMediaActivity and waits for it to
 * report through the static PhotoPickerManager callback. The other wraps given paths as File
 * objects.
 */
package ru.brivavia.data.device.file

import android.app.Activity
import android.content.Intent

import io.reactivex.Single

import java.io.File

import ru.brivavia.data.device.photo.EmptyMediaActivity
import ru.brivavia.data.device.photo.PhotoPickerManager
import ru.brivavia.device.FileDataSource

import timber.log.Timber

class FileRepository constructor(
        private val activity: Activity
) : FileDataSource {

    override fun pickFileFromSystem(isMultiplePhotoSelection: Boolean): Single<List<File>> {
        val intent = EmptyMediaActivity.makeFileFromGallery(activity, isMultiplePhotoSelection)
        return getFiles(intent)
    }

    private fun getFiles(intent: Intent): Single<List<File>> {
        PhotoPickerManager.subscribe()
        // The activity is started when getFiles runs, not when the Single is subscribed; the
        // callback reaches PhotoPickerManager only on subscription.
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
            // Disposing calls onCancel, which does nothing, so the callback stays registered with
            // PhotoPickerManager.
            emitter.setCancellable({ callback.onCancel() })

            PhotoPickerManager.callback = callback
        }
    }

    override fun pickFileFromUri(list: List<String>): Single<List<File>> {
        // File objects are built only on subscription, and no check is made that the paths exist.
        return Single.fromCallable {
            list.map {
                File(it)
            }
        }
    }
}
