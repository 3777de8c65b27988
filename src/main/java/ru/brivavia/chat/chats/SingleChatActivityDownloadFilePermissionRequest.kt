/*
 * Holds one attachment download on a SingleChatActivity while a permissions.dispatcher request
 * runs. proceed asks the system for PERMISSION_DOWNLOADFILE under REQUEST_DOWNLOADFILE, grant
 * downloads the held attachment, and cancel reports the denial to the activity.
 */
package ru.brivavia.chat.chats

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

internal class SingleChatActivityDownloadFilePermissionRequest(
    target: SingleChatActivity,
    private val attachment: Attachment
) : GrantableRequest {

    /**
     * The activity is held weakly, so once it has been collected each method returns without doing
     * anything.
     */
    private val weakTarget: WeakReference<SingleChatActivity> = WeakReference(target)
    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
            target, PERMISSION_DOWNLOADFILE,
            REQUEST_DOWNLOADFILE
        )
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
