/*
 * Acts as the View of a RenameChatPresenter built from the ChatModel passed as a string in the
 * intent. The name field starts with the chat's title. Save hands the trimmed name to the
 * presenter, whose onChatRenamed puts the name in the result for unpackNewChatName. A photo from
 * the camera or gallery is compressed and rotated by the presenter, then sent as the new avatar.
 * Loading, error and main states switch through LoadState, and the loading dialog callbacks map
 * onto those states.
 */
package ru.brivavia.chat.chats.single.settings.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_rename_chat.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.utils.helpers.CompositeImageHelper
import ru.kingdom.R
import timber.log.Timber
import java.io.File

/**
 * Renames a group chat and changes its photo. The new name goes back to the caller as the result.
 */
class RenameChatActivity : BaseActivity(), RenameChatPresenter.View, LoadState {

    companion object {
        private const val EXTRA_IN_CHAT = "extra.IN_CHAT"
        private const val EXTRA_OUT_NEW_NAME = "extra.OUT_NEW_NAME"

        /**
         * The chat travels as its toString form, which onCreate turns back into a model with
         * ChatModel.fromString.
         */
        fun getIntent(context: Context, chat: ChatModel): Intent =
                Intent(context, RenameChatActivity::class.java)
                        .putExtra(EXTRA_IN_CHAT, chat.toString())

        /**
         * Null when the result has no new name.
         */
        fun unpackNewChatName(data: Intent): String? = data.getStringExtra(EXTRA_OUT_NEW_NAME)
    }

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View
        get() = llRenameMain

    private lateinit var presenter: RenameChatPresenter
    private lateinit var compositeImageHelper: CompositeImageHelper
    /**
     * Holds the compression subscriptions so onDestroy can cancel them.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_chat)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setTitle(R.string.chat_rename_title)

        // The !! requires the extra that getIntent puts in; an intent built another way without it
        // throws here.
        val chat = ChatModel.fromString(intent.getStringExtra(EXTRA_IN_CHAT)!!)
        presenter = RenameChatPresenter(
                this,
                chat,
                Injection.provideMakePhotoByCamera(this),
                Injection.providePickPhotosFromGallery(this),
                Injection.provideChatUpdateManager(),
                Injection.provideAuthDataSource(this))
        compositeImageHelper = Injection.provideCompositeImageHelper(this)

        etChatName.setText(chat.title)
        // Puts the cursor after the current title.
        etChatName.setSelection(etChatName.text.length)
        updateToolbarParticipantsAvatar(chat)
        tvChangePhoto.setOnClickListener { onChangePhotoClick() }

        Amplitude.getInstance().logEvent("Opened RenameChat")
        // Nothing is loaded at start, so the main view is shown straight away.
        switchToMain(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_rename_chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            val name = etChatName.text.toString().trim()
            // A blank or spaces-only name is ignored, while the menu item still counts as handled.
            if (name.isNotEmpty()) {
                DisplayUtils.hideSoftKeyboard(this)
                // Passes the presenter's own chatModel, not the copy read from the intent.
                presenter.renameChat(presenter.chatModel, name)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onChangePhotoClick() {
        // The item order decides the action: index 0 opens the camera, and the other item opens
        // the gallery.
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.chat_rename_photo_camera), getString(R.string.chat_rename_photo_gallery))) { _, which ->
                    if (which == 0) presenter.makePhotoByCamera() else presenter.pickPhotoFromGallery()
                }
                .show()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun onFilesPicked(files: List<File>) {
        // Only the first picked file is used; an empty list does nothing.
        val original = files.firstOrNull() ?: return
        // Compressed and rotated first. The result reaches changeChatAvatar on the main thread,
        // and a failure shows the error state.
        disposables.add(presenter.compressAndRotate(this, original)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ presenter.changeChatAvatar(it) }, { showError(it.message) }))
    }

    /**
     * The refusal message appears as a long toast, the same as for onDeniedPermission.
     */
    override fun onNeverAskedAgainPermission(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onDeniedPermission(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Returns the name that was saved and closes the screen.
     */
    override fun onChatRenamed(name: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_OUT_NEW_NAME, name))
        finish()
    }

    override fun setGroupAvatar(chatAvatar: String) {
        civAvatar.setImageUrl(chatAvatar)
    }

    override fun updateToolbarParticipantsAvatar(chat: ChatModel) {
        // Builds the avatar from the chat photo and its users, passing the user's own id to the
        // helper.
        compositeImageHelper.showChatImage(civAvatar, chat.photo, chat.users, presenter.selfUserId)
    }

    override fun showViewLoadingDialog() {
        switchToLoad(true)
    }

    override fun dismissViewLoadingDialog() {
        switchToMain(true)
    }

    /**
     * Retry only goes back to the main view; no request is repeated.
     */
    override fun reloadAction() {
        Timber.i("RenameChat: retry")
        switchToMain(false)
    }

    /**
     * Compression subscriptions are cleared before the presenter shuts down, so none delivers to
     * it afterwards.
     */
    override fun onDestroy() {
        disposables.clear()
        presenter.onDestroy()
        super.onDestroy()
    }
}
