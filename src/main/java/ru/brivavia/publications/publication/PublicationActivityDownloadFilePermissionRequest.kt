/*
 * Holds a file download that is waiting for storage write permission. The dispatcher stores it and
 * calls grant() once the permission is given. Every method returns silently if the activity has
 * already been garbage-collected.
 */
package ru.brivavia.publications.publication

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

/**
 * The attachment is held strongly until this request is dropped.
 */
internal class PublicationActivityDownloadFilePermissionRequest(target: PublicationActivity, private val attachment: Attachment) : GrantableRequest {
    // Weak reference so a pending request does not leak the activity
    private val weakTarget: WeakReference<PublicationActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
                target,
                PERMISSION_DOWNLOADFILE,
                REQUEST_DOWNLOADFILE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDeniedForFileRead()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.downloadFile(attachment)
    }
}
