/*
 * Runs EmptyMediaActivity's camera or gallery action only once the runtime permissions are held.
 * The camera needs CAMERA and READ_EXTERNAL_STORAGE, and the gallery needs READ_EXTERNAL_STORAGE.
 * If they are held, the action runs at once. Otherwise the system prompt is shown with request
 * code 0 or 1, and the activity must pass the result to onRequestPermissionsResult, which runs the
 * action or one of two denial handlers.
 */
package ru.brivavia.data.device.photo

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_REQUESTCAMERAINTENT = 0

private val PERMISSION_REQUESTCAMERAINTENT = arrayOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE")

fun EmptyMediaActivity.requestCameraIntentWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_REQUESTCAMERAINTENT))
  {
    requestCameraIntent()
  }
  else
  {
    ActivityCompat.requestPermissions(this, PERMISSION_REQUESTCAMERAINTENT, REQUEST_REQUESTCAMERAINTENT)
  }
}

private const val REQUEST_REQUESTGALLERYINTENT = 1

private val PERMISSION_REQUESTGALLERYINTENT = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

fun EmptyMediaActivity.requestGalleryIntentWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_REQUESTGALLERYINTENT))
  {
    requestGalleryIntent()
  }
  else
  {
    ActivityCompat.requestPermissions(this, PERMISSION_REQUESTGALLERYINTENT, REQUEST_REQUESTGALLERYINTENT)
  }
}

fun EmptyMediaActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  when (requestCode) {
    REQUEST_REQUESTCAMERAINTENT -> {
      // True only when every requested permission was granted.
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        requestCameraIntent()
      }
      else {
        // A denial with no rationale to show means the system will not ask again, so the never-ask
        // handler runs instead of the plain denial one.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_REQUESTCAMERAINTENT)) {
          onNeverForCamera()
        } else {
          onPermissionDeniedForCamera()
        }
      }
    }
    REQUEST_REQUESTGALLERYINTENT -> {
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        requestGalleryIntent()
      }
      else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_REQUESTGALLERYINTENT)) {
          onNeverForPickPhotoFromGallery()
        } else {
          onPermissionDeniedForPickPhotoFromGallery()
        }
      }
    }
  }
}
