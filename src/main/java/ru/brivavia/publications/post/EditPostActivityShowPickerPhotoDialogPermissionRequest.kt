/*
 * Carries one deferred showPickerPhotoDialog call with its isFromPreview flag and holds the
 * activity only weakly. proceed asks for permissions again and grant opens the dialog. Both
 * silently do nothing once the activity has been collected.
 */
package ru.brivavia.publications.post

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class EditPostActivityShowPickerPhotoDialogPermissionRequest(target: EditPostActivity,
                                                                      private val isFromPreview: Boolean) : GrantableRequest {
    private val weakTarget: WeakReference<EditPostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWPICKERPHOTODIALOG, REQUEST_SHOWPICKERPHOTODIALOG)
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.showPickerPhotoDialog(isFromPreview)
    }

    override fun cancel() {}
}
