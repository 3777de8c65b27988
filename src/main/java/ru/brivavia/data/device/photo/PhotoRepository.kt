/*
 * Supplies photos as RxJava Singles from the camera and gallery pickers in EmptyMediaActivity and
 * from a MediaStore listing of image paths. Picker calls subscribe PhotoPickerManager, start the
 * activity, then wait for the manager's callback to deliver the chosen files. Path lists pass
 * through removeBrokenImages, which drops zero-length files.
 */
package ru.brivavia.data.device.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import io.reactivex.Single
import java.io.File
import java.util.Collections
import ru.brivavia.R
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.device.PhotoDataSource
import timber.log.Timber

class PhotoRepository(private val activity: Activity) : PhotoDataSource {

  /**
   * Keeps only the first file; an empty list makes it[0] throw and fails the Single.
   */
  override fun makePhotoByCamera(): Single<File> =
    getPhotos(EmptyMediaActivity.makePhotoByCamera(activity))
      .map { it[0] }

  override fun pickPhotosFromGallery(isMultiplePhotoSelection: Boolean): Single<List<File>> =
    getPhotos(EmptyMediaActivity.makePhotoFromGallery(activity, isMultiplePhotoSelection))

  override fun handlePhotoUri(array: List<String>): Single<List<File>>  {
    return Single.fromCallable {
      val list = array
        .toMutableList()
      removeBrokenImages(list)
      val filesArray = list
        .map {  File(it) }
      return@fromCallable filesArray
    }
  }

  private fun getPhotos(intent: Intent): Single<List<File>> {
    // The activity starts as soon as getPhotos is called, not when the Single is subscribed; the
    // manager is subscribed first so it listens before any result comes.
    PhotoPickerManager.subscribe()

    activity.startActivity(intent)
    return Single.create { emitter ->
      val callback = object : PhotoPickerManager.Callback {
        override fun onContentPicked(files: List<File>) {
          emitter.onSuccess(files)
        }

        override fun onError(throwable: Throwable?) {
          Timber.e(throwable)
          emitter.onError(throwable!!)
        }

        override fun onCancel() {

        }
      }

      // Disposing the Single only runs the empty onCancel; the manager's callback field still
      // points at this callback.
      emitter.setCancellable {
        callback.onCancel()
      }
      PhotoPickerManager.callback = callback
    }
  }

  override fun loadPhotoFromGallery(): Single<List<String>>{
    return Single.fromCallable {
      try {
        return@fromCallable getImagesPath(activity).also {
          removeBrokenImages(it)
        }
      }
      catch (e: SecurityException) {
        // A SecurityException from the query is reported as the never-asked-again error with a
        // localized message.
        throw NeverAskedAgainPermissionException(activity.getString(R.string.permissions_gallery_denied))
      }
    }
  }

  private fun getImagesPath(context: Context): MutableList<String> {

    val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val listOfAllImages = ArrayList<String>()
    val projection = arrayOf(MediaStore.Images.Media.DATA)
    val cursor = context.contentResolver.query(uri, projection, null, null, null)
    if (cursor != null) {
      try {
        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        while (cursor.moveToNext()) {
          val absolutePathOfImage: String = cursor.getString(columnIndex)

          // Duplicates are skipped and each new path goes to the front, so cursor rows A, B, C
          // give C, B, A.
          if (!listOfAllImages.contains(absolutePathOfImage)) {
            listOfAllImages.add(0, absolutePathOfImage)
          }
        }
        return listOfAllImages
      } finally {
        cursor.close()
      }
    }
    return Collections.emptyList()
  }

  private fun removeBrokenImages(listImagesPath: MutableList<String>)  {
    // Walks backwards so removeAt never shifts an unchecked index: for [a, b, c] with b empty, c
    // is kept, b is removed and a is kept. Missing files also report length 0 and are dropped.
    for (i in listImagesPath.size - 1 downTo 0) {
      val imageFile = File(listImagesPath[i])
      if (imageFile.length() == 0L) {
        listImagesPath.removeAt(i)
      }
    }
  }
}
