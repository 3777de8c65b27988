/*
 * Runs four EditPostActivity actions only once camera and storage permissions are held. Each
 * ...WithPermissionCheck extension runs its action at once if all three permissions are granted;
 * otherwise it asks the system, using a request code unique to that action.
 * onRequestPermissionsResult maps the code back to its action and runs it only when the grant
 * results verify. The activity's own permission callback has to forward to
 * onRequestPermissionsResult, or deferred actions never run. Only the photo-dialog path keeps
 * pending state, so that its isFromPreview argument survives until the result arrives.
 */
package ru.brivavia.publications.post

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Holds the photo dialog's pending request between asking and the result. There is one slot, so a
 * second call before the result replaces the first.
 */
private var PENDING_SHOWPICKERPHOTODIALOG: GrantableRequest? = null
private const val REQUEST_PICKFILE = 1

private val PERMISSION_PICKFILE = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

fun EditPostActivity.pickFileWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_PICKFILE)) {
        pickFile()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_PICKFILE, REQUEST_PICKFILE)
    }
}

private const val REQUEST_SETUPSHARING = 2

private val PERMISSION_SETUPSHARING = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

fun EditPostActivity.setupSharingWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SETUPSHARING)) {
        setupSharing()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SETUPSHARING, REQUEST_SETUPSHARING)
    }
}

internal const val REQUEST_SHOWPICKERPHOTODIALOG = 3

/**
 * Internal, not private, because the photo-dialog request class re-asks with this same array and
 * code.
 */
internal val PERMISSION_SHOWPICKERPHOTODIALOG = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

fun EditPostActivity.showPickerPhotoDialogWithPermissionCheck(isFromPreview: Boolean) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHOWPICKERPHOTODIALOG)) {
        showPickerPhotoDialog(isFromPreview)
    } else {
        // The result callback receives only the code and grant results, so isFromPreview is
        // captured here for later use.
        PENDING_SHOWPICKERPHOTODIALOG = EditPostActivityShowPickerPhotoDialogPermissionRequest(this, isFromPreview)
        ActivityCompat.requestPermissions(this, PERMISSION_SHOWPICKERPHOTODIALOG, REQUEST_SHOWPICKERPHOTODIALOG)
    }
}

private const val REQUEST_SHOWPICKERVIDEODIALOG = 4

private val PERMISSION_SHOWPICKERVIDEODIALOG = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

fun EditPostActivity.showPickerVideoDialogWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHOWPICKERVIDEODIALOG)) {
        showPickerVideoDialog()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SHOWPICKERVIDEODIALOG, REQUEST_SHOWPICKERVIDEODIALOG)
    }
}

fun EditPostActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // A denial of any one of the three permissions leaves the action unrun, with nothing
        // shown.
        REQUEST_PICKFILE -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            pickFile()
        }
        REQUEST_SETUPSHARING -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            setupSharing()
        }
        REQUEST_SHOWPICKERPHOTODIALOG -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_SHOWPICKERPHOTODIALOG?.grant()
            }
            // Cleared on grant and on denial alike, so a later result cannot replay an old request
            // or keep its activity reference.
            PENDING_SHOWPICKERPHOTODIALOG = null
        }
        REQUEST_SHOWPICKERVIDEODIALOG -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            showPickerVideoDialog()
        }
    }
}
