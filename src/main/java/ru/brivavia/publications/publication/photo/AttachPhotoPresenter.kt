/*
 * Presents photo picking: the view asks for a camera shot or the gallery photo list, and this
 * class runs the matching use case and routes the result back. Each subscription is kept in
 * subscriptions. All errors go through processError, which sends permission errors to their own
 * view callbacks.
 */
package ru.brivavia.publications.publication.photo

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.LoadPhotosFromGallery
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.utils.rx.UiThread

class AttachPhotoPresenter(private val view: View,
                           private val makePhotoByCamera: MakePhotoByCamera,
                           private val loadPhotosFromGallery: LoadPhotosFromGallery,
                           @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    override fun start() {}

    interface View {
        /**
         * Receives null when the camera use case emits no file.
         */
        fun onPhotoPicked(path: String?);
        fun onPhotosLoaded(paths: List<String>)
        fun onNeverAskedAgainPermission(message: String)
        fun onDeniedPermission(message: String)
        fun showError(message: String?)
    }

    fun makePhotoByCamera() {
        // Work is subscribed and observed on the UI scheduler, so the use case starts on that
        // thread as well.
        subscriptions += makePhotoByCamera.execute(null)
                .subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribe({ photoFile -> view.onPhotoPicked(photoFile?.absolutePath) }, {this.processError(it)})

    }

    fun loadPhotosOnDevice() {
        subscriptions += loadPhotosFromGallery.execute(null)
                .subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribe({ photosOnDevice -> view.onPhotosLoaded(photosOnDevice) }, {this.processError(it)})
    }

    /**
     * A permission error whose message is null calls no view method, and the user then sees
     * nothing.
     */
    private fun processError(error: Throwable?) {
        when(error) {
            is NeverAskedAgainPermissionException -> error.message?.let { message -> view.onNeverAskedAgainPermission(message) }
            is PermissionDeniedException -> error.message?.let { message -> view.onDeniedPermission(message) }
            else -> view.showError(error?.message)
        }
    }
}
