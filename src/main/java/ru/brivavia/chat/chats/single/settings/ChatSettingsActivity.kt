/*
 * Shows the settings screen of a group chat and passes each user action to ChatSettingsPresenter,
 * which calls back through the View methods here to redraw parts of the screen. The chat arrives
 * in the starting intent as a ChatModel string, is parsed in onCreate and handed to the presenter;
 * from then on presenter.chat is the copy every method reads and updates. The rename and
 * participants screens are started for a result, and what they return is written into that chat.
 * Back, leaving the group and removing the chat all end in setResultAndFinish, which returns the
 * chat as a string to the caller. Whether the user is an admin decides the options menu and
 * whether the editing switch is shown.
 */
package ru.brivavia.chat.chats.single.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.single.settings.edit.RenameChatActivity
import ru.brivavia.chat.chats.single.settings.participants.ChatParticipantsActivity
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.users.User
import ru.brivavia.utils.helpers.ClickHelper
import ru.brivavia.utils.helpers.CompositeImageHelper
import ru.brivavia.utils.helpers.CompositeImageView
import ru.kingdom.R

import timber.log.Timber

class ChatSettingsActivity : BaseActivity(), ChatSettingsPresenter.View, LoadState {

    /**
     * Must equal the literal used in getIntent, because onCreate reads the chat back under this
     * key.
     */
    private val EXTRA_IN_CHAT = "extra.IN_CHAT"
    /**
     * Must equal the literal read by unpackUpdatedChat, because setResultAndFinish writes the chat
     * under this key.
     */
    private val EXTRA_OUT_UPDATED_CHAT = "extra.OUT_UPDATED_CHAT"

    private val adapter = DelegationAdapter()
    private val clickHelper = ClickHelper()

    /**
     * Request codes let onActivityResult tell a returning rename screen (200) from a returning
     * participants screen (300).
     */
    private val REQUEST_RENAME_CHAT = 200
    private val REQUEST_PARTICIPANTS = 300

    lateinit private var presenter: ChatSettingsPresenter

    private var compositeImageHelper: CompositeImageHelper? = null

    /**
     * True only while updateEditingEnabledState sets the switch from code, so the switch listener
     * ignores that change instead of sending it back to the presenter.
     */
    private var updatingEditingState = false

    override lateinit var tvErrorMessage: TextView

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    companion object {

        /**
         * The chat is passed as its toString form and rebuilt with ChatModel.fromString, so both
         * sides rely on that string round trip.
         */
        fun getIntent(context: Context, chat: ChatModel): Intent =
                Intent(context, ChatSettingsActivity::class.java)
                        .putExtra("extra.IN_CHAT", chat.toString())

        fun unpackUpdatedChat(data: Intent): ChatModel? {
            // Returns null when the result intent carries no updated chat.
            val chatString = data.getStringExtra("extra.OUT_UPDATED_CHAT") ?: return null
            return ChatModel.fromString(chatString)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chat_settings)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        // Throws if the activity was started without the chat extra, so it must be started through
        // getIntent.
        val chatString = intent.getStringExtra(EXTRA_IN_CHAT)!!
        val chat = ChatModel.fromString(chatString)

        // The presenter is created before any step below that reads presenter.chat, so this must
        // stay ahead of updateEverything and the click listeners.
        presenter = ChatSettingsPresenter(
                this,
                chat,
                Injection.provideChatUpdateManager(),
                Injection.provideGetAllSettingsUseCase(this),
                Injection.provideSetAllSettingsUseCase(this),
                Injection.provideAuthDataSource(this),
                Injection.provideGlobalBus(),
                Injection.provideConnectionService(this))

        presenter.start()

        setupActionBar()
        setUsersClickListener()
        Amplitude.getInstance().logEvent("Opened ChatSettings")
        compositeImageHelper = Injection.provideCompositeImageHelper(this)

        switchToMain(false)

        // Runs after compositeImageHelper is assigned, because updateToolbarParticipantsAvatar
        // dereferences it with !!.
        updateEverything()
    }

    /**
     * Redraws the title, the participant count, the admin-dependent menu and switch, and the
     * avatar from presenter.chat; it is called again after the participants screen returns a new
     * chat.
     */
    fun updateEverything() {
        // The trim predicate removes leading and trailing spaces and control characters, so "
        // Team\n" becomes "Team". Throws if the chat or its title is null.
        val title = presenter.chat?.title!!.trim { it <= ' ' }
        setTitle(title)
        updateUserCountTitle()
        updateAdminPossibilities()
        updateToolbarParticipantsAvatar(presenter.chat)
    }

    private fun setupNotificationBlockListener() {
        val switchNotificationsBlock =
                findViewById<Switch>(ru.brivavia.app.R.id.switchEnableNotifications)

        // On the first call from setNotificationsEnabled, this listener is attached only after the
        // switch state has been set, so that first assignment is not reported to the presenter.
        switchNotificationsBlock.onCheckedChange { _, isChecked ->
            val state = if (isChecked) "enabled" else "disabled"
            Amplitude.getInstance().logEvent("ChatSettings: changed notifications to $state")

            presenter.resetNotificationsSettings(isChecked)
        }
    }

    override fun showLoad() {
        switchToLoad(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    override fun showMain() {
        switchToMain(true)
    }

    /**
     * The menu is chosen as follows: an admin in the chain gets the admin menu, an admin outside
     * the chain gets the admin_left menu, and a non-admin in the chain gets the plain menu. A
     * non-admin outside the chain gets no items, yet the method still returns true.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        if (presenter.isMeAdmin() && presenter.chat!!.isInChain) {
            inflater.inflate(R.menu.menu_chat_settings_admin, menu)
        } else if (presenter.isMeAdmin() && !presenter.chat!!.isInChain) {
            inflater.inflate(R.menu.menu_chat_settings_admin_left, menu)
        } else if (!presenter.isMeAdmin() && presenter.chat!!.isInChain) {
            inflater.inflate(R.menu.menu_chat_settings, menu)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                onEditClick()
                return true
            }
            R.id.action_exit -> {
                onLeaveGroupClick()
                return true
            }
            R.id.action_delete -> {
                onRemoveGroupClick()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        // Returning false leaves items not handled here to the default handling.
        return false
    }

    private fun setUsersClickListener() {
        val relativeLayoutParticipants =
                findViewById<RelativeLayout>(ru.brivavia.app.R.id.relativeLayoutParticipants)

        relativeLayoutParticipants.onClick {
            Timber.i("Chat: ${presenter.chat!!}")
            // The participants screen gets the current chat and may return an updated one, which
            // onActivityResult puts into the presenter.
            startActivityForResult(ChatParticipantsActivity
                    .getIntent(this, presenter.chat!!),
                    REQUEST_PARTICIPANTS)
        }

        val civAvatar =
                findViewById<CompositeImageView>(ru.brivavia.app.R.id.civAvatar)

        civAvatar.onClick {
            onGroupAvatarClick(it!!)
        }
    }

    private fun invalidateOptions() {
        invalidateOptionsMenu()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.chat_title)
        }
    }

    override fun hideEditing() {
        val switchEditing = findViewById<Switch>(ru.brivavia.app.R.id.switchEnableEditing)
        switchEditing.visibility = View.GONE
    }

    private fun updateSwitchVisibility() {
        // The editing switch is shown only to an admin, and only when the chat has settings.
        if (presenter.isMeAdmin() && presenter.chat!!.settings != null) {
            (findViewById<Switch>(ru.brivavia.app.R.id.switchEnableEditing)).visibility = View.VISIBLE
        } else {
            (findViewById<Switch>(ru.brivavia.app.R.id.switchEnableEditing)).visibility = View.GONE
        }

        val switchEditing = findViewById<Switch>(ru.brivavia.app.R.id.switchEnableEditing)

        // Each call sets the listener again. Changes made by the user are logged and sent to
        // resetChatEditable, while changes made from code are skipped through the flag.
        switchEditing.onCheckedChange { _, isChecked ->
            if (updatingEditingState) return@onCheckedChange
            val state = if (isChecked) "enabled" else "disabled"
            Amplitude.getInstance().logEvent("ChatSettings: changed editing to $state")

            presenter.resetChatEditable(isChecked)
        }
    }

    override fun updateEditingEnabledState(state: Boolean) {
        val switchEditing = findViewById<Switch>(ru.brivavia.app.R.id.switchEnableEditing)

        // The flag is raised around the assignment because setting isChecked fires the check
        // listener at once.
        updatingEditingState = true
        switchEditing.isChecked = state
        updatingEditingState = false
    }

    override fun updateToolbarParticipantsAvatar(chat: ChatModel?) {
        val civImage = findViewById<CompositeImageView>(ru.brivavia.app.R.id.civAvatar)

        // Throws if it is called before onCreate has assigned compositeImageHelper, or with a null
        // chat.
        compositeImageHelper!!.showChatImage(civImage, chat!!.photo, chat.users, presenter.selfUserId)
    }

    private fun updateAdminPossibilities() {
        invalidateOptions()
        updateSwitchVisibility()
    }

    override fun removeMe(selfUserId: Long) {
        Amplitude.getInstance().logEvent("ChatSettings: removed me")

        // The current user's row is looked up in the adapter and refreshed, and then the menu and
        // switch are rebuilt for the new rights.
        val position = findPosByUserId(selfUserId)
        adapter.notifyItemChanged(position)
        updateAdminPossibilities()
    }

    override fun addMe() {
        Amplitude.getInstance().logEvent("ChatSettings: added me")
        invalidateOptions()
    }

    private fun setTitle(chatTitle: String?) {
        val tvTitle = findViewById<TextView>(ru.brivavia.app.R.id.tvTitle)

        tvTitle.text = chatTitle
    }

    private fun updateUserCountTitle() {
        val userCount = presenter.chat!!.users.size
        // The plural string is picked by the count; for 3 users it receives 3 both as the quantity
        // and as the format argument.
        val userCountTitle = resources.getQuantityString(R.plurals.group_chat_count, userCount, userCount)
        val tvStatus = findViewById<TextView>(ru.brivavia.app.R.id.tvStatus)
        tvStatus.text = userCountTitle

        val tvParticipantsCount = findViewById<TextView>(ru.brivavia.app.R.id.textViewParticipantsCount)
        tvParticipantsCount.text = userCount.toString()
    }

    override fun setNotificationsEnabled(isEnabled: Boolean) {
        val switchNotificationsBlock =
                findViewById<Switch>(ru.brivavia.app.R.id.switchEnableNotifications)

        switchNotificationsBlock.isChecked = isEnabled
        // The listener is attached after the state is set, so the value coming from the presenter
        // is not treated as a user toggle.
        setupNotificationBlockListener()
    }

    private fun onRemoveGroupClick() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.chat_participants_remove_group_question))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> presenter.removeChat() }
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed child screens leave the chat unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_RENAME_CHAT -> {
                val chatName = RenameChatActivity.unpackNewChatName(data!!)
                val chat = presenter.chat!!
                // A missing new name is stored as an empty title, while the title view receives
                // the value as returned.
                chat.title = chatName ?: ""

                setTitle(chatName)
            }
            REQUEST_PARTICIPANTS -> {
                val updatedChat = ChatParticipantsActivity.unpackUpdatedChat(data!!)
                // The presenter's chat is replaced by the returned one, and the whole screen is
                // redrawn from it.
                presenter.chat = updatedChat
                updateEverything()
            }
        }
    }

    /**
     * Back always finishes with RESULT_OK, so the caller gets the chat even when nothing changed.
     */
    override fun onBackPressed() {
        setResultAndFinish()
    }

    private fun setResultAndFinish() {
        // Back, leaving the group and removing the chat all pass through here, so the caller
        // always receives the chat under EXTRA_OUT_UPDATED_CHAT.
        val result = Intent()
                .putExtra(EXTRA_OUT_UPDATED_CHAT, presenter.chat.toString())
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun setMeAsAdmin() {
        val position = findPosByUserId(presenter.selfUserId)
        // The list item is refreshed only when the current user is in the list.
        if (position >= 0) {
            adapter.notifyItemChanged(position)
        }
        updateAdminPossibilities()
    }

    /**
     * Scans the adapter from the start and returns the index of the first User whose id matches,
     * or -1 if there is none. Items that are not Users are skipped. For example, with items
     * [header, User 5, User 7] and userId 7, the result is 2.
     */
    private fun findPosByUserId(userId: Long): Int {
        var i = 0
        var users = adapter.itemCount
        var resultPos = -1

        while (i < users) {
            val user = adapter.getItem(i)
            if (user is User && (user.id == userId)) {
                resultPos = i
                break
            }
            i++
        }

        return resultPos
    }

    override fun onGroupLeaved() {
        Amplitude.getInstance().logEvent("ChatSettings: left group")
        // After leaving the group, the activity closes and still returns the chat to the caller.
        setResultAndFinish()
    }

    override fun setGroupAvatar(chatAvatar: String) {
        val civAvatar = findViewById<CompositeImageView>(ru.brivavia.app.R.id.civAvatar)
        civAvatar.setImageUrl(chatAvatar)
    }

    override fun showViewLoadingDialog() {
        switchToLoad(true)
    }

    override fun dismissViewLoadingDialog() {
        switchToMain(true)
    }

    /**
     * Retry only switches back to the main view without animation; it does not ask the presenter
     * to load again.
     */
    override fun reloadAction() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on retry")
        switchToMain(false)
    }

    override val mainView: View
        get() = findViewById<LinearLayout>(ru.brivavia.app.R.id.linearLayoutSwitched)

    private fun onLeaveGroupClick() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on leave")
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.chat_participants_leave_group_question))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> presenter.leaveGroup() }
                .show()
    }

    override fun onChatRemoved() {
        setResultAndFinish()
    }

    private fun onEditClick() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on title")

        val chat = presenter.chat!!
        // The rename screen's result comes back under REQUEST_RENAME_CHAT and updates the title in
        // onActivityResult.
        startActivityForResult(
                RenameChatActivity.getIntent(this, chat),
                REQUEST_RENAME_CHAT)
    }

    fun onGroupAvatarClick(view: View) {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on group avatar")

        // Repeated taps on the same view id are dropped, so only one full-screen viewer opens.
        if (clickHelper.isDoubleClicked(view.id)) {
            return
        }

        val chat = presenter.chat!!
        val url = chat.photo

        // A chat without a photo opens nothing; otherwise the viewer gets a single image.
        if (url != null) {
            startActivity(FullScreenActivity.createIntent(this, listOf(FullscreenData(url))))
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter receives onResume on every return to the screen, after the activity's own
        // onResume.
        presenter.onResume()
    }
}
