/*
 * Builds a group chat from a title, a participant list and an optional photo. onCreate wires the
 * presenter and asks for the user's own profile, which is shown only in the participant line.
 * Participants change through AddParticipantActivity results, and a picked photo is compressed by
 * the presenter into avatarFile. Create calls presenter.createChat, and onChatCreated either opens
 * the chat or first hands the photo to presenter.changeChatAvatar. showError re-enables the create
 * button; onDestroy clears local work and stops the presenter.
 */
package ru.brivavia.chat.chats.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_create_group_chat.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.users.User
import ru.kingdom.R
import java.io.File

/**
 * Creates a group chat: a title, the participants picked in AddParticipantActivity and an optional
 * photo, uploaded once the chat exists. The new chat then opens in place of this screen.
 */
class CreateGroupActivity : BaseActivity(), CreateGroupPresenter.View {

    companion object {
        /**
         * Matched in onActivityResult to recognise the participant picker's result.
         */
        private const val REQUEST_ADD_PARTICIPANTS = 10

        fun getIntent(context: Context): Intent = Intent(context, CreateGroupActivity::class.java)
    }

    private lateinit var presenter: CreateGroupPresenter
    private val disposables = CompositeDisposable()
    private val participants = ArrayList<UserViewModel>()
    private var selfUser: User? = null
    private var avatarFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group_chat)
        setTitle(R.string.chat_create_group_title)

        presenter = CreateGroupPresenter(
                this,
                Injection.provideMakePhotoByCamera(this),
                Injection.providePickPhotosFromGallery(this),
                Injection.provideAuthDataSource(this),
                Injection.provideGlobalBus())

        tvChangePhoto.setOnClickListener { onChangePhotoClick() }
        tvAddParticipants.setOnClickListener {
            // The picker receives a copy of the current participants, so it starts from what is
            // already chosen.
            startActivityForResult(AddParticipantActivity.navigate(this, true, ArrayList(participants)), REQUEST_ADD_PARTICIPANTS)
        }
        btnCreate.setOnClickListener { onCreateClick() }

        Amplitude.getInstance().logEvent("Opened CreateGroupChat")
        // The result arrives in onUserLoaded and only adds the user's own name to the participant
        // line.
        presenter.getSelfUserForCreateChat()
    }

    private fun onChangePhotoClick() {
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.chat_rename_photo_camera), getString(R.string.chat_rename_photo_gallery))) { _, which ->
                    if (which == 0) presenter.makePhotoByCamera() else presenter.pickPhotoFromGallery()
                }
                .show()
    }

    private fun onCreateClick() {
        // Trimmed, so a title of spaces only counts as empty.
        val title = etGroupName.text.toString().trim()
        when {
            title.isEmpty() -> etGroupName.error = getString(R.string.group_create_error_need_filling)
            participants.isEmpty() -> showError(getString(R.string.chat_create_group_no_participants))
            else -> {
                DisplayUtils.hideSoftKeyboard(this)
                // Disabled to stop a second create; only showError enables it again, and success
                // closes the screen.
                btnCreate.isEnabled = false
                presenter.createChat(participants, title, "")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADD_PARTICIPANTS && resultCode == Activity.RESULT_OK) {
            // Removals are applied before additions, matched by UserViewModel equality, so a user
            // in both lists ends up added.
            participants.removeAll(AddParticipantActivity.unpackRemovedParticipants(data).orEmpty())
            participants.addAll(AddParticipantActivity.unpackAddedParticipants(data).orEmpty())
            showParticipants()
        }
    }

    private fun showParticipants() {
        // The user's own name comes first once loaded, then the picked names, joined by commas;
        // the own user is not in participants.
        tvParticipants.text = (listOfNotNull(selfUser?.fullName) + participants.map { it.name }).joinToString(", ")
    }

    override fun onUserLoaded(user: User) {
        selfUser = user
        showParticipants()
    }

    override fun onFilesPicked(files: List<File>) {
        // Only the first picked file is used; an empty list is ignored.
        val original = files.firstOrNull() ?: return
        // Each successful pick replaces avatarFile and the preview. A failure goes through
        // showError, which also re-enables the create button.
        disposables.add(presenter.compressAndRotate(this, original)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    avatarFile = it
                    ivAvatar.visibility = View.VISIBLE
                    ivAvatar.setImageURI(Uri.fromFile(it))
                }, { showError(it.message) }))
    }

    override fun onNeverAskedAgainPermission(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onDeniedPermission(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun showError(message: String?) {
        btnCreate.isEnabled = true
        // Falls back to a generic error text when the message is null.
        Toast.makeText(this, message ?: getString(R.string.chat_create_group_error), Toast.LENGTH_LONG).show()
    }

    override fun onChatCreated(chat: ChatModel) {
        val avatar = avatarFile
        // Without a photo the chat opens at once; with one, opening is left to the presenter's
        // avatar change.
        if (avatar != null) presenter.changeChatAvatar(avatar, chat) else openChat(chat)
    }

    override fun onPrepareChatCompleted(chat: ChatModel) {
        // Announces the finished chat to other screens before leaving this one.
        presenter.sendUpdateChatEvent(chat)
        openChat(chat)
    }

    private fun openChat(chat: ChatModel) {
        startActivity(SingleChatActivity.openChatWithId(this, chat.id, false))
        // finish removes this form, so back from the new chat does not return to it.
        finish()
    }

    override fun onDestroy() {
        // Local photo work is disposed before the presenter stops.
        disposables.clear()
        presenter.stop()
        super.onDestroy()
    }
}
