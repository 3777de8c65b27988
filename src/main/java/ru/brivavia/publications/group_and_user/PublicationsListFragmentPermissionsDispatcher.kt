/*
 * Sends a file download through a write-storage permission check. downloadFileWithPermissionCheck
 * downloads at once when the permission is held. Otherwise it stores a pending request and asks
 * the system. onRequestPermissionsResult later settles that request, so the fragment must forward
 * its permission result here for the download to run. Only one pending request exists, so a second
 * check made before the result arrives replaces the first attachment.
 */
@file:JvmName("PublicationsListFragmentPermissionsDispatcher")

package ru.brivavia.publications.group_and_user

import android.Manifest

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

internal const val REQUEST_DOWNLOADFILE = 11

internal val PERMISSION_DOWNLOADFILE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Holds the single request waiting for a result for REQUEST_DOWNLOADFILE. It is null when nothing
 * is pending.
 */
private var PENDING_DOWNLOADFILE: GrantableRequest? = null

/**
 * Проверяет разрешение с внешней памятью. Используется для скачивания файлов.
 *
 * @param attachment аттачмент из поста, файл которого пользователь хочет скачать.
 */
fun PublicationsListFragment.downloadFileWithPermissionCheck(attachment: Attachment) {
    when {
        PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_DOWNLOADFILE) -> {
            downloadFile(attachment)
        }
        else -> {
            PENDING_DOWNLOADFILE = PublicationsListFragmentDownloadFilePermissionRequest(this, attachment)
            requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
        }
    }
}

fun PublicationsListFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOADFILE -> {
            when {
                // Counts as granted only if every entry in grantResults is granted.
                PermissionUtils.verifyPermissions(*grantResults) -> {
                    // permission was granted, yay!
                    PENDING_DOWNLOADFILE?.grant()
                }
                // A denial with no rationale to show means the user chose not to be asked again,
                // so the never-ask callback runs instead of the plain denial.
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE) -> {
                    // permission denied, never ask again
                    onNeverForFileRead()
                }
                else -> {
                    // permission denied
                    onDeniedForDownloadFile()
                }
            }

            // Cleared after every outcome so a later result cannot grant a stale attachment.
            // Results with other request codes are ignored.
            PENDING_DOWNLOADFILE = null
        }

    }
}
