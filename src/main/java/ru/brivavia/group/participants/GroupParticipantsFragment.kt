/*
 * Shows a list of users through a DelegationAdapter. With a group id argument it lists that
 * group's participants and pages in more as the user scrolls; with no argument it shows people
 * search results that SearchActivity passes in through onUsersAdd. The adapter is built in
 * onCreate, and because the instance is retained, the adapter and presenter outlive each view.
 * onViewCreated reads the group id, sets up the RecyclerView, and creates and starts
 * GroupParticipantsPresenter only while the adapter is empty. The presenter calls back through the
 * View methods to add pages, show errors, dialogs and invite results, and load, error, empty and
 * main states switch through the LoadState cross-fade.
 */
package ru.brivavia.group.participants

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.Group
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.GroupEventListener
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.search.SearchActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

import timber.log.Timber

/**
 * Participants of the group given by [groupId].
 * Without a group id the screen shows people search results instead.
 */
class GroupParticipantsFragment : BaseFragment(), LoadState, GroupParticipantsPresenter.View,
        GroupEventListener, FabClickListener {

    companion object {

        private const val EXTRA_GROUP_ID = "ru.kingdom.extra.EXTRA_GROUP_ID"

        /**
         * Builds group mode: the id is stored in the arguments, and onViewCreated reads it back
         * into groupId.
         */
        fun forGroupParticipants(groupId: Long): GroupParticipantsFragment {
            val fragment = GroupParticipantsFragment()
            val args = Bundle().apply { putLong(EXTRA_GROUP_ID, groupId) }
            fragment.arguments = args
            return fragment
        }

        /**
         * Has no arguments, so groupId stays null and the screen runs in search mode.
         */
        fun forList() = GroupParticipantsFragment()

        /**
         * Request code that onActivityResult matches to pick out the AddParticipantActivity
         * result.
         */
        private const val REQUEST_ADD_PARTICIPANTS = 10

    }

    private lateinit var adapter: DelegationAdapter

    private var progressDialog: ProgressDialog? = null

    private lateinit var presenter: GroupParticipantsPresenter

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    /**
     * Looked up from the current view on every access, so it can only be read while the view
     * exists.
     */
    override val mainView: View
        get() = requireView().findViewById(ru.brivavia.app.R.id.srlParticipants)

    private lateinit var paginationListener: InfiniteScrollListener

    /**
     * Null means search mode; it decides whether paging is attached, what a swipe refresh does and
     * whether the search state is shown.
     */
    var groupId: Long? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_group_participants, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, with its adapter and presenter, across configuration changes; this
        // is why the adapter is built here and not per view, so its items survive.
        retainInstance = true

        initRVOnCreate()
    }

    override fun prefetch(urls: List<String>) {
        ImageLoader.prefetch(requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvParticipants).context, urls)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(ru.brivavia.app.R.id.srlParticipants).setColorSchemeResources(ThemeManager.accentColor)

        val args = arguments
        // The containsKey check is needed because getLong returns 0 for a missing key, which could
        // not be told apart from a real id.
        groupId = if (args != null && args.containsKey(EXTRA_GROUP_ID)) {
            Amplitude.getInstance().logEvent("Opened GroupParticipants")
            args.getLong(EXTRA_GROUP_ID)
        } else {
            Amplitude.getInstance().logEvent("Opened SearchPeople")
            null
        }

        initCrossFadeAnimator()
        addLoadAndErrorViews(requireActivity(), R.string.screen_not_found_users)

        // Must run after groupId is set, because it decides whether pagination is attached.
        initRVOnViewCreated()

        // An empty adapter means nothing is loaded yet, so a presenter is created and the first
        // load begins; a retained instance that already holds items keeps its earlier presenter
        // and data.
        if (adapter.isEmpty) {
            val getGroupParticipants = Injection.provideGetGroupParticipants(requireActivity())
            val addParticipantsUseCase = Injection.provideAddParticipantsUseCase(requireActivity())
            val followUser = Injection.provideFollowUser(requireActivity())
            presenter = GroupParticipantsPresenter(
                    this,
                    getGroupParticipants,
                    addParticipantsUseCase,
                    followUser,
                    Injection.uiScheduler,
                    groupId
            )

            switchToLoad(true)
            presenter.start()
        }
        setListeners()
        if (groupId == null)
            // Search mode goes straight to its search state, replacing the load state.
            switchToSearch(true)
    }

    /**
     * Replaces the row in place after a follow toggle; change animations are turned off in
     * initRVOnViewCreated, so the row updates without a cross-fade.
     */
    override fun changeOtherContactFollowingState(user: UserViewModel, position: Int) {
        adapter.replace(user, position)
        adapter.notifyItemChanged(position)
    }

    /**
     * Switches the screen to the search state.
     */
    fun showSearch() {
        switchToSearch()
    }

    private fun initRVOnCreate() {
        adapter = DelegationAdapter()
        adapter.delegatesManager
                .addDelegate(
                    GroupParticipantDelegate(
                        requireActivity(),
                        Injection.provideColorGenerator(requireContext()),
                        true,
                        {
                            // Click callbacks get the adapter position; the cast expects rows from
                            // this delegate to be UserViewModel items.
                            val model = adapter.items[it] as UserViewModel
                            startActivity(
                                UserProfileActivity.createIntent(
                                    requireActivity(),
                                    model.id
                                )
                            )
                        },
                        {
                            Timber.i("f")
                            val model = adapter.items[it] as UserViewModel
                            // The toggle goes through the presenter, which answers with
                            // changeOtherContactFollowingState for the same position.
                            presenter.changeFollowingState(model, it)
                        }
                    )
                )
                .addDelegate(LoadMoreDelegate())
    }

    private fun initRVOnViewCreated() {
        requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvParticipants).layoutManager = LinearLayoutManager(requireActivity())
        // меняем стандартный item animator, который включен по умолчанию
        (requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvParticipants).itemAnimator as SimpleItemAnimator)
                .supportsChangeAnimations = false
        requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvParticipants).adapter = adapter

        // pagination нужен только для участников группы
        if (groupId != null) {
            // Called as scrolling nears the end. It only asks for the next page once at least one
            // user row is present, so no page request goes out before the first page has arrived.
            paginationListener = InfiniteScrollListener(requireView().findViewById(ru.brivavia.app.R.id.rvParticipants), adapter) {
                if (adapter.items.any { it is UserViewModel } ) {
                    paginationListener.showProgressIndicator()
                    presenter.loadGroupParticipants()
                }
            }
            requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvParticipants).addOnScrollListener(paginationListener)
        }
    }

    private fun setListeners() {
        // In group mode a refresh reloads through the presenter, and the result comes back through
        // showMoreParticipants, which clears the list while refreshing; in search mode the host
        // activity refreshes instead.
        requireView().findViewById<SwipeRefreshLayout>(ru.brivavia.app.R.id.srlParticipants).setOnRefreshListener {
            if (groupId != null) {
                presenter.reloadParticipants()
            } else {
                (requireActivity() as SearchActivity).refresh()
            }
        }
    }

    override fun onFabClick(fabView: View, group: Group?) {
        Amplitude.getInstance().logEvent("GroupParticipants: clicked on FAB")
        val alreadyAddedParticipants = ArrayList<UserViewModel>()
        // Gathers every user row now in the adapter, walking from last to first so the list comes
        // out in reverse order, and passes them to the add screen as the participants already
        // added.
        for (i in adapter.itemCount - 1 downTo 0) {
            val item = adapter.getItem(i)
            if (item is UserViewModel)
                alreadyAddedParticipants.add(item as UserViewModel)
        }

        val intent = AddParticipantActivity.navigate(requireActivity(), false, alreadyAddedParticipants)
        startActivityForResult(intent,
            REQUEST_ADD_PARTICIPANTS
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_PARTICIPANTS) {
                // The unpacked participants are copied into an ArrayList and handed to the
                // presenter, which reports back through showInvitedParticipantsMessage and
                // onParticipantsAdded.
                val participants = AddParticipantActivity.unpackAddedParticipants(data)

                val list = ArrayList(participants!!)
                presenter.addParticipants(list)
            }
        }
    }

    override fun showInvitedParticipantsMessage(invitedToGroup: List<UserViewModel>) {
        // Exactly one invited user gets a message naming them; zero or several users share the
        // generic message.
        val message = if (invitedToGroup.size == 1)
            getString(R.string.group_invited_participant_message, invitedToGroup[0].name)
        else
            getString(R.string.group_invited_participants_message)

        AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    override fun onParticipantsAdded(addedToGroup: List<UserViewModel>) {
        Amplitude.getInstance().logEvent("GroupParticipants: added participant")
        // Appends the new users at the end and passes their count to GroupActivity, so adding 3
        // users calls onParticipantsAdded(3).
        adapter.addAll(addedToGroup)
        (requireActivity() as GroupActivity).onParticipantsAdded(addedToGroup.size)
    }

    /**
     * In search mode this replaces the whole list with the given users and stops the refresh
     * spinner, then shows the empty state if no items remain and the main state otherwise.
     */
    fun onUsersAdd(users: List<UserViewModel>) {
        requireView().findViewById<SwipeRefreshLayout>(ru.brivavia.app.R.id.srlParticipants).isRefreshing = false
        adapter.clear()
        adapter.addAll(users)

        val isEmpty = adapter.items.isEmpty()
        if (isEmpty) {
            switchToEmpty(true)
        } else if (!isEmpty) {
            switchToMain(true)
        }
    }

    override fun showMoreParticipants(users: List<UserViewModel>) {
        Amplitude.getInstance().logEvent("GroupParticipants: clicked on show more")
        paginationListener.hideProgressIndicator()
        // A refresh in progress means this page replaces the old list, so the list is cleared
        // before adding; otherwise the page is appended as the next page.
        if (requireView().findViewById<SwipeRefreshLayout>(ru.brivavia.app.R.id.srlParticipants).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ru.brivavia.app.R.id.srlParticipants).isRefreshing = false
            adapter.clear()
        }

        adapter.addAll(users)
        switchToMain()
    }

    override fun onDestroy() {
        // Stops the presenter's work before the fragment is destroyed.
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Retry from the error view: reset paging, which exists only in group mode, drop all items and
     * start again from the first load.
     */
    override fun reloadAction() {
        switchToLoad()
        if (groupId != null) paginationListener.resetState()
        adapter.clear()
        presenter.start()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showProgress() {
        // An indeterminate dialog that cannot be cancelled; the reference is kept so hideProgress
        // can dismiss it.
        progressDialog = ProgressDialog.show(requireActivity(), null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * A change in group subscription rebuilds the list from scratch: show loading, reset paging,
     * stop current work, clear the items and reload.
     */
    override fun onGroupSubscribeChanged() {
        switchToLoad(true)
        paginationListener.resetState()
        presenter.stop()
        adapter.clear()
        presenter.reloadParticipants()
    }

}
