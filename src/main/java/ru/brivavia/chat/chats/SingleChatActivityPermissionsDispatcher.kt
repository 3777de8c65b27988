/*
 * Gates five activity actions behind runtime storage permissions. Each WithPermissionCheck
 * extension runs its action at once when PermissionUtils reports the permission held, and
 * otherwise asks ActivityCompat for it under its own request code. onRequestPermissionsResult maps
 * that code back to the action and runs it on grant. For the four write-storage actions, a denial
 * goes to onNeverForFileRead when no rationale should be shown, and to onDeniedForFileRead
 * otherwise. Only the download path keeps state between the request and its result, in
 * PENDING_DOWNLOADFILE.
 */
@file:JvmName("SingleChatActivityPermissionsDispatcher")

package ru.brivavia.chat.chats

import android.app.Activity
import android.content.Context

import androidx.core.app.ActivityCompat

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

/**
 * Request codes 12 to 16 must stay distinct, because the result handler tells the five actions
 * apart by code alone.
 */
private const val REQUEST_LOADSHAREDCONTENT = 13

private val PERMISSION_LOADSHAREDCONTENT =
    arrayOf("android.permission.READ_EXTERNAL_STORAGE")

fun SingleChatActivity.loadSharedContentWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_LOADSHAREDCONTENT)) {
        loadSharedContent()
    } else {
        ActivityCompat.requestPermissions(
            this,
            PERMISSION_LOADSHAREDCONTENT,
            REQUEST_LOADSHAREDCONTENT
        )
    }
}

/**
 * Holds the pending download, with its attachment, while the permission dialog is open. It lives
 * at file level, so a second download request made before the result arrives replaces the first
 * one.
 */
private var PENDING_DOWNLOADFILE: GrantableRequest? = null

internal const val REQUEST_DOWNLOADFILE = 12

internal val PERMISSION_DOWNLOADFILE =
    arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun SingleChatActivity.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADFILE)) {
        downloadFile(attachment)
    } else {
        // A request code cannot carry the attachment, so it is captured here for the result
        // handler to grant later.
        PENDING_DOWNLOADFILE =
            SingleChatActivityDownloadFilePermissionRequest(this, attachment)
        ActivityCompat.requestPermissions(
            this, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE
        )
    }
}

private const val REQUEST_OPENFILECHOOSER = 16

private val PERMISSION_OPENFILECHOOSER =
    arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun SingleChatActivity.openFileChooserWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENFILECHOOSER)) {
        openFileChooser()
    } else {
        ActivityCompat.requestPermissions(
            this,
            PERMISSION_OPENFILECHOOSER,
            REQUEST_OPENFILECHOOSER
        )
    }
}

private const val REQUEST_OPENATTACHPHOTO = 14

private val PERMISSION_OPENATTACHPHOTO =
    arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun SingleChatActivity.openAttachPhotoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENATTACHPHOTO)) {
        openAttachPhoto()
    } else {
        ActivityCompat.requestPermissions(
            this,
            PERMISSION_OPENATTACHPHOTO,
            REQUEST_OPENATTACHPHOTO
        )
    }
}

private const val REQUEST_OPENATTACHVIDEO = 15

private val PERMISSION_OPENATTACHVIDEO =
    arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun SingleChatActivity.openAttachVideoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENATTACHVIDEO)) {
        openAttachVideo()
    } else {
        ActivityCompat.requestPermissions(
            this,
            PERMISSION_OPENATTACHVIDEO,
            REQUEST_OPENATTACHVIDEO
        )
    }
}

/**
 * Takes the grant results of a request made by one of the functions above. An action runs only
 * when verifyPermissions accepts every entry in grantResults.
 */
fun SingleChatActivity.onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray
) {
    // A code that matches no branch falls through with no effect.
    when (requestCode) {
        // A denial here is silent: neither the never-ask callback nor the denied callback runs,
        // and the shared content is simply not loaded.
        REQUEST_LOADSHAREDCONTENT -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                loadSharedContent()
            }
        }
        REQUEST_DOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // If nothing is pending, for example because a later request replaced or cleared
                // the entry, the grant is skipped.
                PENDING_DOWNLOADFILE?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(
                    this,
                    *PERMISSION_DOWNLOADFILE
                )
            ) {
                // After a denial, a false rationale flag means the user refused permanently. The
                // else branch covers a plain denial that may be asked again.
                onNeverForFileRead()
            } else {
                onDeniedForFileRead()
            }
            // Cleared on every outcome, so a later result cannot replay this attachment.
            PENDING_DOWNLOADFILE = null
        }
        REQUEST_OPENFILECHOOSER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openFileChooser()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(
                    this,
                    *PERMISSION_OPENFILECHOOSER
                )
            ) {
                onNeverForFileRead()
            } else {
                onDeniedForFileRead()
            }
        }
        REQUEST_OPENATTACHPHOTO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAttachPhoto()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(
                    this,
                    *PERMISSION_OPENATTACHPHOTO
                )
            ) {
                onNeverForFileRead()
            } else {
                onDeniedForFileRead()
            }
        }
        REQUEST_OPENATTACHVIDEO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAttachVideo()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(
                    this,
                    *PERMISSION_OPENATTACHVIDEO
                )
            ) {
                onNeverForFileRead()
            } else {
                onDeniedForFileRead()
            }
        }
    }
}
