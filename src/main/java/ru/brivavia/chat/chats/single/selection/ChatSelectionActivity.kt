/*
 * Acts as the View of a ChatsPresenter and keeps the user's picks in selected, ordered by when
 * each chat was picked. ChatDelegate asks isChecked and isUnread for each row and reports taps to
 * onChatClick, which edits selected. The picks go back to the caller as strings in the result
 * Intent, which unpackSelectedChats and unpackChatForOpen parse back into ChatModels. Further
 * pages load when the list is scrolled down near its end.
 */
package ru.brivavia.chat.chats.single.selection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_chat_selection.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.ChatModelListTypeToken
import ru.brivavia.chat.chats.list.ChatDelegate
import ru.brivavia.chat.chats.list.ChatsPresenter
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.kingdom.R

/**
 * Picks the chats to send or forward into. With several allowed, chats are checked and confirmed
 * with the menu; otherwise a tap picks one. The first chat picked is the one to open afterwards.
 */
class ChatSelectionActivity : BaseActivity(), ChatsPresenter.View, ChatDelegate.Callback, LoadState {

    companion object {
        private const val EXTRA_IS_MULTIPLE = "extra.IS_MULTIPLE"
        private const val EXTRA_OUT_SELECTED_CHATS = "extra.OUT_SELECTED_CHATS"
        private const val EXTRA_OUT_CHAT_FOR_OPEN = "extra.OUT_CHAT_FOR_OPEN"

        fun getIntent(context: Context, isMultiple: Boolean): Intent =
                Intent(context, ChatSelectionActivity::class.java).putExtra(EXTRA_IS_MULTIPLE, isMultiple)

        /**
         * Returns null when the result has no chat list. Otherwise Gson parses the string, and
         * ChatModelListTypeToken supplies the generic list type.
         */
        fun unpackSelectedChats(data: Intent): ArrayList<ChatModel>? {
            val chats = data.getStringExtra(EXTRA_OUT_SELECTED_CHATS) ?: return null
            return Gson().fromJson<ArrayList<ChatModel>>(chats, ChatModelListTypeToken().type)
        }

        /**
         * Null when the extra is absent; otherwise the string is parsed back with
         * ChatModel.fromString.
         */
        fun unpackChatForOpen(data: Intent): ChatModel? =
                data.getStringExtra(EXTRA_OUT_CHAT_FOR_OPEN)?.let { ChatModel.fromString(it) }
    }

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * The view that LoadState shows in the main state is the chat list.
     */
    override val mainView: View
        get() = rvChats

    private lateinit var presenter: ChatsPresenter
    private val adapter = DelegationAdapter<Any>()
    /**
     * Chats are held in pick order and are matched by id in onChatClick and isChecked, so a chat
     * with a new model instance still counts as picked.
     */
    private val selected = ArrayList<ChatModel>()
    /**
     * Read from the intent in onCreate; it stays false when the caller passed no extra.
     */
    private var isMultiple = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_selection)
        setTitle(R.string.chat_selection_title)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, R.string.chats_empty)
        isMultiple = intent.getBooleanExtra(EXTRA_IS_MULTIPLE, false)

        presenter = ChatsPresenter(
                this,
                Injection.provideAuthDataSource(this),
                Injection.provideMessageDataSource(),
                Injection.provideGlobalBus(),
                Injection.provideConnectionService(this),
                Injection.uiScheduler)

        // This activity is the delegate's callback, so rows ask it whether they are checked or
        // unread.
        adapter.manager.addDelegate(ChatDelegate(this, Injection.provideCompositeImageHelper(this), presenter.selfUserId, this))
        val layoutManager = LinearLayoutManager(this)
        rvChats.layoutManager = layoutManager
        rvChats.adapter = adapter
        rvChats.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Asks for the next page only while scrolling down and only once the last visible
                // row is within three of the end. For example, with 20 items this happens once row
                // 17 is visible.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) presenter.loadMore()
            }
        })

        Amplitude.getInstance().logEvent("Opened ChatSelection")
        presenter.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Done item exists only in multiple mode. Single mode finishes on the first tap
        // instead.
        if (isMultiple) menuInflater.inflate(R.menu.menu_chat_selection, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            // Done with nothing checked does nothing, but the item is still reported as handled.
            if (selected.isNotEmpty()) setResultAndFinish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Callers reach this only with at least one pick, since first() throws on an empty list. The
     * chat to open is always the earliest pick.
     */
    private fun setResultAndFinish() {
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_OUT_SELECTED_CHATS, selected.toString())
                .putExtra(EXTRA_OUT_CHAT_FOR_OPEN, selected.first().toString()))
        finish()
    }

    override fun onChatClick(chat: ChatModel) {
        val index = selected.indexOfFirst { it.id == chat.id }
        if (!isMultiple) {
            // Single mode replaces any earlier pick and returns at once.
            selected.clear()
            selected.add(chat)
            setResultAndFinish()
            return
        }
        // A second tap on a picked chat unpicks it. For example, with [A] picked, tapping A gives
        // [] and then tapping B gives [B].
        if (index >= 0) selected.removeAt(index) else selected.add(chat)
        // Redraws only the tapped row so that its check mark follows isChecked.
        adapter.notifyItemChanged(adapter.items.indexOf(chat))
    }

    /**
     * Unread marks are never shown in this picker.
     */
    override fun isUnread(chat: ChatModel): Boolean = false

    /**
     * Gives null in single mode; in multiple mode it gives true or false according to whether a
     * pick has the same id.
     */
    override fun isChecked(chat: ChatModel): Boolean? =
            if (isMultiple) selected.any { it.id == chat.id } else null

    override fun showLoad() {
        switchToLoad(false)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Replaces the whole list, then shows the empty state or the main state depending on the new
     * list.
     */
    override fun showChats(chats: List<ChatModel>, unreadIds: List<Long>) {
        adapter.items.clear()
        adapter.addAll(chats)
        adapter.notifyDataSetChanged()
        if (chats.isEmpty()) switchToEmpty(true) else switchToMain(true)
    }

    override fun addChats(chats: List<ChatModel>) {
        adapter.addAll(chats)
    }

    /**
     * Finds the row by chat id, sets the new photo on that model in place and redraws only that
     * row. An unknown id changes nothing.
     */
    override fun updateChatPhoto(chatId: Long, photo: String) {
        val position = adapter.items.indexOfFirst { it is ChatModel && it.id == chatId }
        if (position >= 0) {
            (adapter.getItem(position) as ChatModel).photo = photo
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Shows loading first, then asks the presenter to fetch the list again.
     */
    override fun reloadAction() {
        switchToLoad(true)
        presenter.reload()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
}
