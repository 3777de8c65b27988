/*
 * Extension functions that put attaching and downloading files behind runtime storage permissions.
 * Each *WithPermissionCheck function runs its action at once if the permission is already held.
 * Otherwise it requests the permission with its own request code. The activity must pass its
 * permission results to onRequestPermissionsResult here, which picks the follow-up by request
 * code.
 */
@file:JvmName("PublicationActivityPermissionsDispatcher")

package ru.brivavia.publications.publication

import android.annotation.SuppressLint

import androidx.core.app.ActivityCompat

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

private val PERMISSION_ATTACHFILE = arrayOf("android.permission.READ_EXTERNAL_STORAGE")
private val REQUEST_ATTACHFILE = 9
/**
 * A single slot: a second download request made before the result arrives replaces the first.
 */
private var PENDING_DOWNLOADFILE: GrantableRequest? = null
/**
 * Internal so that PublicationActivityDownloadFilePermissionRequest.proceed can reuse the
 * permission array and request code.
 */
internal val PERMISSION_DOWNLOADFILE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
internal val REQUEST_DOWNLOADFILE = 10

fun PublicationActivity.attachFileWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ATTACHFILE)) {
        attachFile()
    } else {
        ActivityCompat.requestPermissions(
                this,
                PERMISSION_ATTACHFILE,
                REQUEST_ATTACHFILE
        )
    }
}

fun PublicationActivity.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADFILE)) {
        downloadFile(attachment)
    } else {
        // Stored before the request, so the result handler can find out which attachment to
        // download.
        PENDING_DOWNLOADFILE = PublicationActivityDownloadFilePermissionRequest(this, attachment)
        ActivityCompat.requestPermissions(
                this,
                PERMISSION_DOWNLOADFILE,
                REQUEST_DOWNLOADFILE
        )

    }
}

@SuppressLint("NewApi")
fun PublicationActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ATTACHFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                attachFile()
            } else {
                // After a denial, no rationale means the user chose not to be asked again, so the
                // "never" handler runs.
                if (!PermissionUtils
                                .shouldShowRequestPermissionRationale(this, *PERMISSION_ATTACHFILE)) {
                    onNeverForAttachFile()
                } else {
                    onDeniedForAttachFile()
                }
            }
        }
        REQUEST_DOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // Does nothing if no request is stored.
                PENDING_DOWNLOADFILE?.grant()
            } else {
                if (!PermissionUtils
                                .shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
            // Cleared whether the permission was granted or denied, so a later result cannot reuse
            // an old attachment.
            PENDING_DOWNLOADFILE = null
        }
    }
}
