/*
 * Hosts one media pick from the camera or gallery. It reads the source, content type and
 * multi-select flag from intent extras, asks for runtime permissions through the
 * PermissionsDispatcher-generated *WithPermissionCheck methods, and lets MediaFilePicker run the
 * actual request. Every outcome is pushed to PhotoPickerManager before the activity finishes:
 * files through setContentPicked, permission failures through setError, and a cancelled result
 * through cancel. Picker state is saved in the instance bundle so a recreated activity resumes
 * without launching a second request.
 */
package ru.brivavia.data.device.photo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.io.File

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.ApplicationException
import ru.brivavia.R
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException

import timber.log.Timber

@RuntimePermissions
class EmptyMediaActivity : Activity(), MediaFilePicker.OnFilePickerListener {
    /**
     * Rebuilt on every onCreate, from the saved ARG_PHOTO_PICKER bundle when one exists.
     */
    private lateinit var mediaFilePicker: MediaFilePicker

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        val isMultiplePhotoSelection = intent.getBooleanExtra(EXTRA_IS_MULTIPLE_PHOTO_SELECTION, false)
        // A missing extra defaults to 1, the photo type in createIntent's numbering.
        val contentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, 1)
        val argPhotoPicker = state?.getBundle(ARG_PHOTO_PICKER)
        mediaFilePicker = MediaFilePicker(this, this, contentType, isMultiplePhotoSelection, argPhotoPicker)
        mediaFilePicker.setPrivateDir(true)
        // The cast throws if the extra is absent; intents from createIntent always set it.
        val imageSource = intent.getSerializableExtra(EXTRA_IMAGE_SOURCE) as ImageSource
        Timber.d("imageSource = ${imageSource.name}")
        // Only a fresh start launches the request; after recreation the earlier request's result
        // still arrives through onActivityResult.
        if (state == null) when (imageSource) {
            ImageSource.CAMERA -> requestCameraIntentWithPermissionCheck()
            ImageSource.GALLERY -> requestGalleryIntentWithPermissionCheck()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(ARG_PHOTO_PICKER, mediaFilePicker.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Camera capture needs both permissions; the generated check calls this only after both are
     * granted.
     */
    @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun requestCameraIntent() {
        Timber.i("Requesting camera intent")
        mediaFilePicker.requestCameraIntent()
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun requestGalleryIntent() {
        Timber.i("Requesting gallery intent")
        mediaFilePicker.requestGalleryIntent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker handles every result first; only RESULT_CANCELED is acted on here, by telling
        // the manager and finishing.
        mediaFilePicker.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult:: resultCode = $resultCode")
        if (resultCode == Activity.RESULT_CANCELED) {
            PhotoPickerManager.cancel()
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher, which calls either the granted method or a
        // denial handler.
        onRequestPermissionsResult(requestCode, grantResults)
        Timber.d("onRequestPermissionsResult:: requestCode = $requestCode  permissions = $permissions grantResults = $grantResults")
    }

    /**
     * Pushes the picked files to PhotoPickerManager and finishes.
     */
    override fun onFilesPicked(files: List<File>) {
        PhotoPickerManager.setContentPicked(files)
        finish()
    }

    /**
     * Gallery and camera handlers differ only in their message; denial gives
     * PermissionDeniedException, while never-ask-again gives NeverAskedAgainPermissionException.
     */
    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onPermissionDeniedForPickPhotoFromGallery() {
        Timber.d("onPermissionDeniedForPickPhotoFromGallery")
        onError(PermissionDeniedException(getString(R.string.permissions_gallery_denied)))
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onNeverForPickPhotoFromGallery() {
        Timber.d("onNeverForPickPhotoFromGallery")
        onError(NeverAskedAgainPermissionException(getString(R.string.permissions_gallery_denied)))
    }

    @OnPermissionDenied(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onPermissionDeniedForCamera() {
        Timber.d("onPermissionDeniedForCamera")
        onError(PermissionDeniedException(getString(R.string.permissions_camera_denied)))
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onNeverForCamera() {
        Timber.d("onNeverForCamera")
        onError(NeverAskedAgainPermissionException(getString(R.string.permissions_camera_denied)))
    }

    /**
     * Every permission failure goes through here: the error is reported to the manager, then the
     * activity finishes.
     */
    private fun onError(applicationException: ApplicationException) {
        Timber.d("onError:: message = ${applicationException.message}")

        PhotoPickerManager.setError(applicationException)
        finish()
    }

    companion object {
        private const val EXTRA_IS_MULTIPLE_PHOTO_SELECTION = "EXTRA_IS_MULTIPLE_PHOTO_SELECTION"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE"
        private const val EXTRA_RESULT_FILE_URI = "EXTRA_RESULT_FILE_URI"
        private const val ARG_PHOTO_PICKER = "ARG_PHOTO_PICKER"

        fun makePhotoByCamera(context: Context): Intent {
            // Camera requests always use single selection; content types follow the numbering
            // noted at createIntent.
            return createIntent(context, ImageSource.CAMERA, false, 1)
        }

        fun makePhotoFromGallery(context: Context, isMultiplePhotoSelection: Boolean = false): Intent {
            return createIntent(context, ImageSource.GALLERY, isMultiplePhotoSelection, 1)
        }

        fun makeFileFromGallery(context: Context, isMultiplePhotoSelection: Boolean = false): Intent {
            return createIntent(context, ImageSource.GALLERY, isMultiplePhotoSelection, 3)
        }

        fun makeVideoByCamera(context: Context): Intent {
            return createIntent(context, ImageSource.CAMERA, false, 2)
        }

        fun makeVideoFromGallery(context: Context, isMultipleVideoSelection: Boolean = false): Intent {
            return createIntent(context, ImageSource.GALLERY, isMultipleVideoSelection, 2)
        }

        // contentType: 1 - photo, 2 - video, 3 - file
        private fun createIntent(context: Context, imageSource: ImageSource, isMultiplePhotoSelection: Boolean, contentType: Int): Intent {
            // Explicit intent aimed at this activity, carrying its three extras.
            val intent = Intent(context, EmptyMediaActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_SOURCE, imageSource)
            intent.putExtra(EXTRA_IS_MULTIPLE_PHOTO_SELECTION, isMultiplePhotoSelection)
            intent.putExtra(EXTRA_CONTENT_TYPE, contentType)
            return intent
        }

        /**
         * Returns null when the intent is null or holds no EXTRA_RESULT_FILE_URI.
         */
        fun unpackData(data: Intent?): Uri? {
            return if (data != null) {
                data.getParcelableExtra<Uri>(EXTRA_RESULT_FILE_URI)
            } else null
        }
    }
}
