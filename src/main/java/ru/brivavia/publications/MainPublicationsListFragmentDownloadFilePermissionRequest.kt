/*
 * Holds a postponed attachment download while storage permission is pending. The fragment is held
 * weakly, so a pending request does not keep it alive, and each action does nothing once the
 * fragment is gone.
 */
package ru.brivavia.publications

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class MainPublicationsListFragmentDownloadFilePermissionRequest constructor(target: MainPublicationsListFragment, private val attachment: Attachment) : GrantableRequest {
    private val weakTarget = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Asks for the same permission again with the same request code.
        target.requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDeniedForAttachFile()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.downloadFile(attachment)
    }
}
