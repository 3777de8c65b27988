/*
 * Routes attachment downloads in the publications list fragment through a storage-write permission
 * check. If the permission is held, the download runs at once. Otherwise a request for the
 * attachment is stored in a file-level variable and the system dialog is shown. The result handler
 * grants that stored request or reports the denial, then clears it, so a check must come before
 * the result.
 */
@file:JvmName("MainPublicationsListFragmentPermissionsDispatcher")

package ru.brivavia.publications

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

internal val REQUEST_DOWNLOADFILE = 7

internal val PERMISSION_DOWNLOADFILE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

/**
 * One slot shared by every fragment instance; a second request made before a result arrives
 * replaces the first.
 */
private var PENDING_DOWNLOADFILE:GrantableRequest? = null

fun MainPublicationsListFragment.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_DOWNLOADFILE)) {
        downloadFile(attachment)
    } else {
        PENDING_DOWNLOADFILE = MainPublicationsListFragmentDownloadFilePermissionRequest(this, attachment)
        requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }
}

fun MainPublicationsListFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_DOWNLOADFILE?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE)) {
                onNeverForFileRead()
            } else {
                onDeniedForAttachFile()
            }
            // Cleared after every outcome, so a later result cannot replay the attachment; other
            // request codes leave it untouched.
            PENDING_DOWNLOADFILE = null
        }
    }
}
