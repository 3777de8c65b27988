/*
 * Drives the group creation screen through its View. The avatar is chosen in a three-option dialog
 * and loaded from a camera or gallery Single. createGroup then sends the title, description and
 * server-side group type, and addParticipants sends the picked users' ids for a given Group, such
 * as the one onGroupCreated delivers. Every result is observed on the UI scheduler, and every
 * subscription goes into the inherited subscriptions container. createGroup and addParticipants
 * each show progress first and hide it in doFinally, so progress ends on success and on error
 * alike.
 */
package ru.brivavia.group.modify

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import io.reactivex.Scheduler
import io.reactivex.Single
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.CreateGroupUseCase
import ru.brivavia.group.Group
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.rx.UiThread
import ru.kingdom.R
import timber.log.Timber
import java.io.File

/**
 * Creates a group: picks its avatar from the camera or the gallery, creates it with a title,
 * description and type, then adds the picked participants.
 */
class ModifyGroupPresenter(
        private val view: View,
        private val makePhoto: MakePhotoByCamera,
        private val pickPhotos: PickPhotosFromGallery,
        private val createGroupUseCase: CreateGroupUseCase,
        private val addParticipantsUseCase: AddParticipantsUseCase,
        @UiThread private val scheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {
        fun showProgress()
        fun hideProgress()
        fun showError(message: String?)
        fun onAvatarPicked(path: String?)
        fun onDeniedPermission(message: String)
        fun onNeverAskedAgainPermission(message: String)
        fun onGroupCreated(group: Group)
        fun onParticipantsAdded(group: Group)
    }

    /**
     * The path of the picked avatar; the server has no call to upload a group's photo, so it is
     * only shown.
     */
    var avatarPath: String? = null
        private set

    override fun start() = Unit

    fun showPickerPhotoDialog(activity: Activity) {
        val options = arrayOf(activity.getString(R.string.photo_picker_make_photo),
                activity.getString(R.string.photo_picker_from_gallery),
                activity.getString(R.string.photo_picker_cancel))
        AlertDialog.Builder(activity)
                .setItems(options) { dialog, which ->
                    when (which) {
                        // The indices follow the options array: 0 is the camera and 1 is the
                        // gallery. Any other index, which is the cancel item, only dismisses the
                        // dialog.
                        0 -> pickAvatar(makePhoto.execute(null))
                        // Only the first file of the gallery result is used. With an empty list,
                        // it[0] throws inside map, and RxJava routes that exception to the error
                        // branch of pickAvatar.
                        1 -> pickAvatar(pickPhotos.execute(null).map { it[0] })
                        else -> dialog.dismiss()
                    }
                }
                .show()
    }

    private fun pickAvatar(action: Single<File>) {
        subscriptions += action
                .observeOn(scheduler)
                .subscribe({
                    avatarPath = it.absolutePath
                    view.onAvatarPicked(avatarPath)
                }, { error ->
                    Timber.d(error)
                    // Each permission error sends its message to its own View callback, and
                    // nothing is shown if that message is null. Any other error goes to showError,
                    // even when its message is null.
                    when (error) {
                        is NeverAskedAgainPermissionException -> error.message?.let { view.onNeverAskedAgainPermission(it) }
                        is PermissionDeniedException -> error.message?.let { view.onDeniedPermission(it) }
                        else -> view.showError(error.message)
                    }
                })
    }

    fun createGroup(title: String, description: String, groupType: GroupTypeAdapter.GroupType) {
        view.showProgress()
        // The picker enum is mapped to the server value here; for example, CLOSED becomes HIDDEN
        // and CLOSED_HIDDEN becomes HIDDEN_PRIVATE.
        subscriptions += createGroupUseCase.execute(CreateGroupUseCase.Params(title, description, groupType.groupType))
                .observeOn(scheduler)
                .doFinally { view.hideProgress() }
                .subscribe({ view.onGroupCreated(it) }, { view.showError(it.message) })
    }

    fun addParticipants(group: Group, participants: List<UserViewModel>) {
        view.showProgress()
        // Only the users' ids are sent, and on success onParticipantsAdded receives the same Group
        // that was passed in.
        subscriptions += addParticipantsUseCase.execute(AddParticipantsUseCase.Params(group.id, participants.map { it.id }))
                .observeOn(scheduler)
                .doFinally { view.hideProgress() }
                .subscribe({ view.onParticipantsAdded(group) }, { view.showError(it.message) })
    }
}
