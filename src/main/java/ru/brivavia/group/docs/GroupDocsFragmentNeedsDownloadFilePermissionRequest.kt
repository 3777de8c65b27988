/*
 * Deferred download request that keeps one attachment and only a weak reference to its fragment.
 * grant downloads the attachment, proceed asks for the permission again, and cancel reports a
 * denial. Each of the three does nothing once the fragment has been collected.
 */
package ru.brivavia.group.docs

import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest
import ru.brivavia.publications.Attachment

internal class GroupDocsFragmentNeedsDownloadFilePermissionRequest(
    target: GroupDocsFragment,
    private val file: Attachment
) : GrantableRequest {
    private val weakTarget: WeakReference<GroupDocsFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_NEEDSDOWNLOADFILE, REQUEST_NEEDSDOWNLOADFILE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDeniedForFileRead()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.needsDownloadFile(file)
    }
}
