/*
 * Shows a group chat's participants in a list and lets an admin manage them. The activity gets a
 * ChatModel serialized as a string, builds a ChatParticipantsPresenter around it and fills a
 * DelegationAdapter with one UserViewModel per chat user. The presenter then calls back through
 * the View methods to add, remove, refresh or re-badge rows. Admin actions come from a per-user
 * dialog opened on click or from a support action mode started on long click; both set the
 * presenter's chosen users and positions before removeUserFromGroup runs. On back, home or chat
 * removal, the current chat is serialized into the result Intent.
 */
package ru.brivavia.chat.chats.single.settings.participants

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_chat_participants.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.single.settings.LeaveGroupDelegate
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.users.User
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.utils.toViewModel
import ru.brivavia.utils.helpers.ItemDividerDecorator

import ru.kingdom.R

import timber.log.Timber

class ChatParticipantsActivity
    : BaseActivity(),
        ChatParticipantDelegate.Callback,
        ChatParticipantsPresenter.View,
        LoadState {

    companion object {
        private const val REQUEST_RENAME_CHAT = 200
        /**
         * Request code matched in onActivityResult to read the participants returned by
         * AddParticipantActivity.
         */
        private const val REQUEST_ADD_USER = 100
        /**
         * The chat travels both ways as the string from ChatModel.toString and is rebuilt with
         * ChatModel.fromString.
         */
        private const val EXTRA_IN_CHAT = "extra.IN_CHAT"
        private const val EXTRA_OUT_UPDATED_CHAT = "extra.OUT_UPDATED_CHAT"

        /**
         * onCreate reads this extra back with !!, so the activity must be started with an Intent
         * built here.
         */
        fun getIntent(context: Context, chat: ChatModel): Intent =
                Intent(context, ChatParticipantsActivity::class.java)
                        .putExtra(EXTRA_IN_CHAT, chat.toString())

        /**
         * Reads the chat that setResultAndFinish puts into the result; the !! throws if data lacks
         * that extra.
         */
        fun unpackUpdatedChat(data: Intent): ChatModel =
                ChatModel.fromString(data.getStringExtra(EXTRA_OUT_UPDATED_CHAT)!!)
    }

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    // Holds mixed rows: UserViewModel items and possibly a trailing LeaveGroupDelegate.Item, which
    // the add paths keep at the end.
    private val adapter = DelegationAdapter<Any>()
    private lateinit var presenter: ChatParticipantsPresenter

    /** Group settings actions mode */
    private var actionMode: ActionMode? = null

    // Callback for the selection mode that a long click starts; its menu supplies the delete
    // action.
    private val actionCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_delete -> {
                    // Asks the presenter to remove the users chosen so far through chosenUser,
                    // then closes the mode.
                    presenter.removeUserFromGroup()
                    disableActionMode()
                    return true
                }
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_participants_actions, menu)
            return true
        }

        // Runs whenever the mode closes; clearing actionMode here is what makes isInActionMode
        // false again.
        override fun onDestroyActionMode(mode: ActionMode) {
            disableActionMode()
            actionMode = null
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_participants)
        initCrossFadeAnimator()
        // Load and error views are attached before any switchTo call below uses them.
        addLoadAndErrorViews(this)

        val chat = ChatModel.fromString(intent.getStringExtra(EXTRA_IN_CHAT)!!)

        presenter = ChatParticipantsPresenter(
                view = this,
                chat = chat,
                updatesManager = Injection.provideChatUpdateManager(),
                authDataSource = Injection.provideAuthDataSource(this),
                dataSource = Injection.provideUsersDataSource(),
                globalBus = Injection.provideGlobalBus(),
                connectionService = Injection.provideConnectionService(this)
        )
        // Order matters: setupRecyclerView and the menu read presenter.chat and admin state, so
        // the presenter is built first. start runs only after the list already holds the chat's
        // current users.
        setupRecyclerView()
        setupActionBar()
        updateAdminPossibilities()
        presenter.start()

        Amplitude.getInstance().logEvent("Opened ChatParticipants")
        // Shows the list at once without animation; the loading state comes later through
        // showViewLoadingDialog.
        switchToMain(false)
    }

    override fun switchToError(message: String) {
        // The message is set before the crossfade so the error view never shows stale text.
        tvErrorMessage.text = message
        switchToError(true)
    }

    override fun showViewLoadingDialog() = switchToLoad(true)
    override fun dismissViewLoadingDialog() = switchToMain(true)

    private fun invalidateActionMode() {
        // The title is the number of users the presenter holds as selected, e.g. "3" after three
        // users are chosen; actionMode must be non-null here.
        actionMode!!.title = "${presenter.getUsers().size}"
        actionMode!!.invalidate()
    }

    // Closes the selection mode; any exception from finish, including one from a null actionMode,
    // is printed and ignored.
    fun disableActionMode() {
        try {
            actionMode!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only an admin gets the settings menu, whose items onOptionsItemSelected handles.
        // updateAdminPossibilities re-runs this through invalidateOptionsMenu when admin status
        // changes.
        if (presenter.isMeAdmin()) menuInflater.inflate(R.menu.menu_participants_settings, menu)
        return true
    }

    private fun isInActionMode(): Boolean = actionMode != null

    override fun proceedLongClick(position: Int) {
        // Selection mode starts only for an admin pressing someone other than themself; every
        // other long click acts as a normal tap. The cast assumes the row is a UserViewModel.
        if (presenter.isMeAdmin() && (adapter.getItem(position) as UserViewModel).id != presenter.getSelfUserId()) {
            actionMode = startSupportActionMode(actionCallback)
            presenter.chosenUser((adapter.getItem(position) as UserViewModel).id, position)
            invalidateActionMode()
        } else {
            onUserClick(position)
        }
    }

    override fun removeMe(selfUserId: Long) {
        Amplitude.getInstance().logEvent("ChatSettings: removed me")
        // Redraws the current user's row if it is listed, then refreshes the menu, because
        // admin-only items depend on isMeAdmin.
        val position = findPosByUserId(selfUserId)
        if (position >= 0) adapter.notifyItemChanged(position)
        updateAdminPossibilities()
    }

    override fun addMe() {

        Amplitude.getInstance().logEvent("ChatSettings: added me")
        invalidateOptions()
    }

    private fun createItemDivider(): ItemDividerDecorator {
        // The divider is 1dp high and inset 66dp from the left and 16dp from the right; the insets
        // go in as the Rect's left and right.
        val dividerHeight = DimensionUtils.dp(1f)
        val dividerLeftOffset = DimensionUtils.dp(66f)
        val dividerRightOffset = DimensionUtils.dp(16f)
        val dividerColor =  ContextCompat.getColor(this, R.color.gray_divider)
        val offsets = Rect(dividerLeftOffset, 0, dividerRightOffset, 0)

        return ItemDividerDecorator(dividerColor, dividerHeight, offsets)
    }

    private fun setupRecyclerView() {
        adapter.manager.addDelegate(ChatParticipantDelegate(
                this,
                this,
                Injection.provideColorGenerator(this)))

        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.adapter = adapter
        rvUsers.addItemDecoration(createItemDivider())

        // The first rows come from the chat passed in, before presenter.start runs.
        val viewusers: ArrayList<UserViewModel> = ArrayList()
        viewusers += presenter.chat!!.users.map { it.toViewModel() }
        adapter.addAll(viewusers)
    }

    private fun updateUserCountTitle() {
        val count = presenter.chat!!.users.size
        // count is passed twice: once to choose the plural form and once as the format argument.
        tvStatus.text = resources.getQuantityString(R.plurals.group_chat_count, count, count)
    }

    /**
     * Handle click on user
     */
    override fun onUserClick(position: Int) {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on user")
        // The cast assumes a user row; tapping a LeaveGroupDelegate.Item through this path would
        // throw.
        val userId = (adapter.getItem(position) as UserViewModel).id

        // Tapping yourself does nothing, in either mode.
        if (userId == presenter.getSelfUserId()) return

        // In selection mode a tap passes the user to chosenUser and updates the title instead of
        // opening the dialog.
        if (isInActionMode()) {
            presenter.chosenUser(userId, position)
            invalidateActionMode()
            return
        }

        // Items are added in a fixed order so each index matches a constant in the listener: 0
        // profile, 1 admin toggle, 2 remove. A non-admin sees only item 0.
        val actionRules = mutableListOf<CharSequence>()
        actionRules.add(getString(R.string.chat_participants_alert_open_user_profile))

        if (presenter.isMeAdmin()) {
            when (presenter.isUserAdmin(userId)) {
                true ->
                    actionRules.add(getString(R.string.chat_participants_alert_withdraw_admin_rules))
                false ->
                    actionRules.add(getString(R.string.chat_participants_alert_give_admin_rules))
            }

            actionRules.add(getString(R.string.chat_participants_alert_remove_from_group))
        }

        /** Show dialog with actions on user */
        AlertDialog.Builder(this)
                .setItems(actionRules.toTypedArray(), object : DialogInterface.OnClickListener {
                    var OPEN_PROFILE: Int = 0
                        private set
                    val GIVE_OR_WITHDRAW_ADMIN_RULES = 1
                    val REMOVE_FROM_GROUP = 2
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        Timber.i("Open dialog: $which")
                        when (which) {
                            OPEN_PROFILE -> {
                                startActivity(UserProfileActivity.createIntent(this@ChatParticipantsActivity, userId))
                            }
                            GIVE_OR_WITHDRAW_ADMIN_RULES -> {
                                // Admin status is checked again at click time, so the action
                                // follows the current admins list rather than the label shown.
                                if (presenter.isUserAdmin(userId)) {
                                    presenter.removeFromChainAdmins(userId, position)
                                } else {
                                    presenter.addToChainAdmins(userId, position)
                                }
                            }
                            REMOVE_FROM_GROUP -> {
                                showRemoveUserAlert(userId, position)
                            }
                        }
                    }
                }).show()
    }

    // Asks for confirmation before removing one user. It replaces the presenter's selected users
    // and positions with just this user, then takes the same removeUserFromGroup path that the
    // selection mode's delete uses.
    private fun showRemoveUserAlert(userId: Long, position: Int) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.chat_participants_alert_remove_from_group_question))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    presenter.setUsers(arrayListOf(userId))
                    presenter.setPositions(arrayListOf(position))
                    presenter.removeUserFromGroup()
                }
                .show()
    }

    override fun getAdminsList(): List<Long> = presenter.chat!!.adminsList

    private fun onAddUserClick() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on add user")
        // Passes a copy of the current users list to the participant picker.
        startActivityForResult(
                AddParticipantActivity.navigateComplex(this, true, ArrayList(presenter.chat!!.users)),
                REQUEST_ADD_USER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_ADD_USER -> {
                // For RESULT_OK, data is assumed non-null; only the added participants reach the
                // presenter.
                val added = AddParticipantActivity.unpackAddedParticipants(data!!)
                AddParticipantActivity.unpackRemovedParticipants(data)
                presenter.addUsersToGroup(added)
            }
        }
    }

    // Back always returns RESULT_OK with the chat, so the caller can call unpackUpdatedChat even
    // when nothing changed.
    override fun onBackPressed() = setResultAndFinish()

    private fun setResultAndFinish() {
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_OUT_UPDATED_CHAT, presenter.chat.toString()))
        finish()
    }

    // The LoadState crossfade switches between this list and the load and error views.
    override val mainView: View get() = rvUsers

    override fun onDestroy() {
        // The presenter is torn down before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
    }

    private fun invalidateOptions() {
        invalidateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.action_add -> {
            onAddUserClick()
            true
        }
        else -> false
    }

    override fun onUsersAdded(users: ArrayList<User>) {
        // Users are inserted one at a time. With rows [A, B, Leave], adding C and D gives [A, B,
        // C, Leave] and then [A, B, C, D, Leave].
        val usersToAdd = users.map { it.toViewModel() }
        var i = 0
        while (i < usersToAdd.size) {
            // A trailing LeaveGroupDelegate.Item row stays last.
            if (adapter.itemCount > 0 && adapter.getItem(adapter.itemCount - 1) is LeaveGroupDelegate.Item) {
                adapter.add(usersToAdd[i], adapter.itemCount - 1)
            } else {
                adapter.add(usersToAdd[i])
            }
            ++i
        }
        updateUserCountTitle()
    }

    override fun onUserRemoved(position: Int) {
        // The position comes from the presenter and must match the adapter index at this moment.
        adapter.remove(position)
        updateUserCountTitle()
    }

    override fun onUserRemovedFromAdmins(position: Int) {
        adapter.notifyItemChanged(position)
    }

    // Linear scan that skips non-user rows; it returns -1 when the list is empty or the id is not
    // listed.
    private fun findPosByUserId(userId: Long): Int {
        val itemCount = adapter.itemCount
        if (itemCount > 0)
            for (i in 0 until itemCount) {
                val item = adapter.getItem(i)
                if (item is UserViewModel && item.id == userId) return i
            }

        return -1
    }

    override fun setUserAsAdmin(position: Int) {
        if (position >= 0)
            adapter.notifyItemChanged(position)
    }

    override fun setMeAsAdmin() {
        val position = findPosByUserId(presenter.getSelfUserId())

        // The menu is refreshed only when the current user's row is found.
        if (position >= 0) {
            adapter.notifyItemChanged(position)
            updateAdminPossibilities()
        }
    }

    override fun reloadAction() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on retry")
        // Retry only switches back to the list; it makes no presenter call.
        switchToMain(false)
    }

    private fun updateAdminPossibilities() {
        invalidateOptions()
    }

    // Reconciles the adapter with a fresh users list in two passes: first it drops or redraws
    // listed users, then it inserts missing ones.
    override fun updateUsers(prevAdminsList: List<Long>, newAdminsList: List<Long>, users: List<User>) {

        //Update adapter: remove users, update users
        var i = adapter.itemCount - 1
        // Walks backwards so a removal does not shift indices still to be visited. For example,
        // removing row 3 of 5 leaves rows 0 to 2 where they were.
        while (i >= 0) {
            val item = adapter.getItem(i)
            if (item is UserViewModel) {
                if (users.none { it.id == item.id }) {
                    adapter.remove(i)
                } else {
                    val prevWasAdmin = prevAdminsList.contains(item.id)
                    val nowAdmin = newAdminsList.contains(item.id)

                    // A row is redrawn only when its admin status flipped between the two lists.
                    if (prevWasAdmin && nowAdmin || !prevWasAdmin && !nowAdmin) {
                    } else {
                        adapter.notifyItemChanged(i)
                    }
                }
            }
            --i
        }

        //add new users
        var j = 0
        while (j < users.size) {
            val item = users[j]
            val userViewModel = item.toViewModel()
            // A user is added only if no equal view model is already listed. If the last row is a
            // LeaveGroupDelegate.Item, the user goes just before it so
            // that row stays at the end.
            if (!adapter.items.contains(userViewModel)) {
                val lastItem = if (adapter.itemCount > 0) adapter.getItem(adapter.itemCount - 1) else null
                if (lastItem is LeaveGroupDelegate.Item) {
                    adapter.add(userViewModel, adapter.itemCount - 1)
                } else {
                    adapter.add(userViewModel)
                }
            }
            ++j
        }

        // Admin rights or the member count may have changed, so both the menu and the title are
        // refreshed.
        updateAdminPossibilities()
        updateUserCountTitle()
    }

    override fun onChatRemoved() = setResultAndFinish()

    override fun updateOnlineStatus(userId: Long) {
        // A listed user's row is redrawn. Otherwise, the ALL_USERS marker redraws every row; any
        // other unknown id is ignored.
        val position = findPosByUserId(userId)
        if (position >= 0) adapter.notifyItemChanged(position)
        else if (userId == OnlineUsersHolder.UserStatusUpdate.ALL_USERS) adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // The presenter resumes only after the activity itself has resumed.
        presenter.onResume()
    }
}
