/*
 * Shows the chat list and acts as ChatsPresenter's view, ChatDelegate's callback and a LoadState
 * that switches among load, error, empty and main views. The presenter is built and started in
 * onViewCreated and stopped in onDestroyView. showChats replaces both the rows and the unread id
 * set, and the delegate reads that set back through isUnread. Scrolling near the end asks the
 * presenter for more chats, and pull to refresh reloads the list.
 */
package ru.brivavia.chat.chats.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.fragment_chats.*
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.chat.chats.group.CreateGroupActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.kingdom.R

/**
 * The messenger tab: the user's chats, pulled to refresh and loaded further at the end of the list.
 * A tap opens the chat; the menu starts a new group chat.
 */
class ChatsFragment : Fragment(), ChatsPresenter.View, ChatDelegate.Callback, LoadState {

    /**
     * These LoadState members are filled by initCrossFadeAnimator and addLoadAndErrorViews, which
     * must run before any state switch.
     */
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * The swipe-refresh layout is the content view that the load states swap with.
     */
    override val mainView: View
        get() = srlChats

    private lateinit var presenter: ChatsPresenter
    private val adapter = DelegationAdapter<Any>()
    /**
     * Ids of chats shown with the unread mark; it is replaced wholesale by showChats.
     */
    private val unreadIds = HashSet<Long>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_chats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        initCrossFadeAnimator()
        addLoadAndErrorViews(context, R.string.chats_empty)

        presenter = ChatsPresenter(
                this,
                Injection.provideAuthDataSource(context),
                Injection.provideMessageDataSource(),
                Injection.provideGlobalBus(),
                Injection.provideConnectionService(context),
                Injection.uiScheduler)

        // The delegate needs presenter.selfUserId, so it is added only after the presenter exists.
        adapter.manager.addDelegate(ChatDelegate(context, Injection.provideCompositeImageHelper(context), presenter.selfUserId, this))
        val layoutManager = LinearLayoutManager(context)
        rvChats.layoutManager = layoutManager
        rvChats.adapter = adapter
        rvChats.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires on every downward scroll event once the last visible row is within 3 of
                // the end. For example, with 20 items and row 17 visible it triggers, so repeated
                // calls can reach the presenter.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) presenter.loadMore()
            }
        })
        srlChats.setOnRefreshListener { presenter.reload() }
        setHasOptionsMenu(true)

        Amplitude.getInstance().logEvent("Opened Chats")
        presenter.start()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_chats, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the create-group item is handled here; other items go to the superclass.
        if (item.itemId != R.id.action_create_group) return super.onOptionsItemSelected(item)
        startActivity(CreateGroupActivity.getIntent(requireContext()))
        return true
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onDestroyView() {
        // Stopped before the view goes away so presenter callbacks do not reach destroyed views.
        presenter.stop()
        super.onDestroyView()
    }

    override fun showLoad() {
        switchToLoad(false)
    }

    override fun showError(message: String?) {
        // Stops the refresh spinner before the error view is shown.
        srlChats.isRefreshing = false
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Replaces all rows and the unread set; an empty list switches to the empty state instead of
     * the list.
     */
    override fun showChats(chats: List<ChatModel>, unreadIds: List<Long>) {
        srlChats.isRefreshing = false
        this.unreadIds.clear()
        this.unreadIds.addAll(unreadIds)
        adapter.items.clear()
        adapter.addAll(chats)
        adapter.notifyDataSetChanged()
        if (chats.isEmpty()) switchToEmpty(true) else switchToMain(true)
    }

    override fun addChats(chats: List<ChatModel>) {
        adapter.addAll(chats)
    }

    override fun updateChatPhoto(chatId: Long, photo: String) {
        // Found by chat id among the rows; an unknown id changes nothing.
        val position = adapter.items.indexOfFirst { it is ChatModel && it.id == chatId }
        if (position >= 0) {
            (adapter.getItem(position) as ChatModel).photo = photo
            adapter.notifyItemChanged(position)
        }
    }

    override fun onChatClick(chat: ChatModel) {
        // Only the local unread mark is cleared; the row shows the change the next time it is
        // bound.
        unreadIds.remove(chat.id)
        startActivity(SingleChatActivity.openChatWithId(requireContext(), chat.id, false))
    }

    override fun isUnread(chat: ChatModel): Boolean = unreadIds.contains(chat.id)

    /**
     * Always null here, so this list never shows check boxes.
     */
    override fun isChecked(chat: ChatModel): Boolean? = null

    override fun reloadAction() {
        // Shows the load view first, then asks the presenter to reload.
        switchToLoad(true)
        presenter.reload()
    }
}
