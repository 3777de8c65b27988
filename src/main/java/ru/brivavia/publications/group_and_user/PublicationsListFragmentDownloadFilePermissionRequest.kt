/*
 * Holds one pending attachment download while storage permission is requested, and passes proceed,
 * cancel and grant on to the fragment if it still exists.
 */
package ru.brivavia.publications.group_and_user

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

internal class PublicationsListFragmentDownloadFilePermissionRequest(target: PublicationsListFragment, private val attachment: Attachment) : GrantableRequest {

    /**
     * The reference is weak so a pending request does not keep a destroyed fragment alive. Once
     * the fragment is gone, each callback returns without doing anything.
     */
    private val weakTarget: WeakReference<PublicationsListFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDeniedForDownloadFile()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.downloadFile(attachment)
    }
}
