/*
 * Permission gate for downloading a file from GroupDocsFragment.
 * needsDownloadFileWithPermissionCheck either downloads at once or stores a pending request and
 * asks for storage write permission. onRequestPermissionsResult then grants or rejects that
 * request when the result for code 6 arrives. The pending request lives in one file-level
 * variable, so a second check made before the result replaces the first attachment.
 */
@file:JvmName("GroupDocsFragmentPermissionsDispatcher")

package ru.brivavia.group.docs

import android.Manifest
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils
import ru.brivavia.publications.Attachment

internal const val REQUEST_NEEDSDOWNLOADFILE = 6

internal val PERMISSION_NEEDSDOWNLOADFILE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

private var PENDING_NEEDSDOWNLOADFILE: GrantableRequest? = null

fun GroupDocsFragment.needsDownloadFileWithPermissionCheck(file: Attachment) {
    if (PermissionUtils.hasSelfPermissions(
            requireActivity(),
            *PERMISSION_NEEDSDOWNLOADFILE
        )
    ) {
        needsDownloadFile(file)
    } else {
        PENDING_NEEDSDOWNLOADFILE =
            GroupDocsFragmentNeedsDownloadFilePermissionRequest(this, file)
        requestPermissions(
            PERMISSION_NEEDSDOWNLOADFILE,
            REQUEST_NEEDSDOWNLOADFILE
        )
    }
}

fun GroupDocsFragment.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_NEEDSDOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // If no request is stored, for example after the variable was cleared, a granted
                // result does nothing.
                PENDING_NEEDSDOWNLOADFILE?.grant()
            } else {
                // A denial with no rationale left to show goes to onNeverForFileRead; a denial
                // that still allows a rationale goes to onDeniedForFileRead.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_NEEDSDOWNLOADFILE
                    )
                ) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
            // Cleared after every result for this code, so a repeated result cannot act on the old
            // attachment.
            PENDING_NEEDSDOWNLOADFILE = null
        }
    }

}
