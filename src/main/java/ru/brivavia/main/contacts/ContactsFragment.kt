/*
 * Shows the current user's contacts as a paginated list, split into followed users and other
 * users, and handles follow, unfollow, search and navigation to profiles and chats. In group mode,
 * a group id is passed to the presenter and the options menu and search view are not set up. The
 * fragment builds a ContactsPresenter in onViewCreated and starts it; the presenter then fills the
 * shared adapter through the View callbacks, such as clear, addFollowingTitle, addContacts and
 * rebase. Scrolling to the end calls loadMore, and swipe-refresh resets pagination before
 * restarting the presenter. Results from the profile, add-participant and speech screens come back
 * through onActivityResult, which edits the adapter in place or hands work to the presenter.
 */
package ru.brivavia.main.contacts

import android.app.Activity.RESULT_OK
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude
import com.search.material.library.MaterialSearchView

import kotlinx.android.synthetic.main.activity_contacts.*

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.BaseSearchListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.common.SubtitleDelegate
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.Group
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.main.contacts.delegates.FollowingContactDelegate
import ru.brivavia.main.contacts.delegates.OtherContactDelegate
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.users.User
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.helpers.ColorGenerator
import ru.kingdom.R

import timber.log.Timber

/**
 * Acts as the presenter's view, the click callback for both contact delegates, the target of
 * search events and the FAB handler.
 */
class ContactsFragment : BaseFragment(), LoadState, ContactsPresenter.View,
        FollowingContactDelegate.Callback, OtherContactDelegate.Callback,
        BaseSearchListener.SearchEventListener, FabClickListener {

    override lateinit var tvErrorMessage: TextView
    private lateinit var presenter: ContactsPresenter
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * Holds mixed rows: subtitles, FollowingContactModel, OtherContactModel, UserViewModel and
     * load-more items, each drawn by the delegate registered for its type.
     */
    private val adapter: DelegationAdapter = DelegationAdapter()
    // Pagination
    private lateinit var paginationListener: InfiniteScrollListener
    /**
     * Non-null only between showLoadingDialog and dismissLoadingDialog.
     */
    private var progressDialog: ProgressDialog? = null


    companion object {
        /**
         * The request codes tell results apart in onActivityResult; voice search uses the literal
         * 9999 instead.
         */
        private val WRITE_USER = 100
        private val REQUEST_USER_PROFILE = 99
        private val EXTRA_GROUP_ID = "EXTRA_GROUP_ID"
        private val EXTRA_IS_FOR_GROUP = "extra_is_for_group"
        private val REQUEST_ADD_PARTICIPANTS = 121

        /**
         * Sets no group id, so the presenter receives a null groupId.
         */
        fun newInstance(): Fragment {
            val fragment = ContactsFragment()
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_IS_FOR_GROUP, false)
            fragment.arguments = bundle

            return fragment
        }

        fun newInstanceForGroup(groupId: Long): Fragment {
            val fragment = ContactsFragment()
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_IS_FOR_GROUP, true)
            bundle.putLong(EXTRA_GROUP_ID, groupId)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * In non-group mode, takes the search view from the host, so the host must be a MainActivity.
     * This runs before onViewCreated, which needs searchView. Both modes throw if the fragment was
     * built without arguments.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!arguments!!.getBoolean(EXTRA_IS_FOR_GROUP)) {
            setHasOptionsMenu(true)
            searchView = (activity as MainActivity).searchView
        }

        return inflater.inflate(R.layout.activity_contacts, container, false)
    }

    /**
     * Collects every UserViewModel row and passes the list to AddParticipantActivity; the chosen
     * users return under REQUEST_ADD_PARTICIPANTS.
     */
    override fun onFabClick(fabView: View, group: Group?) {
        Amplitude.getInstance().logEvent("GroupParticipants: clicked on FAB")
        val users = ArrayList<UserViewModel>()
        // The bound works out to 0, so indices run from the last one down to 0 inclusive. For
        // itemCount 3 this visits 2, 1, 0, and users ends up in reverse adapter order. An empty
        // adapter gives an empty range.
        for (i in adapter.itemCount - 1 downTo -1 + 1) {
            val item = adapter.getItem(i)
            if (item is UserViewModel) {
                users.add(item)
            }
        }
        startActivityForResult(AddParticipantActivity.navigate(activity!!, false, users), REQUEST_ADD_PARTICIPANTS)
    }

    override fun prefetch(list: List<String?>) {
        ImageLoader.prefetch(context!!, list)
    }

    /**
     * The order matters: the cross-fade animator and the load/error views must exist before
     * switchToLoad, and initRecyclerView must create paginationListener before the refresh
     * listener or addContacts use it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        srlContacts.setColorSchemeResources(ThemeManager.getAccentColor())
        initCrossFadeAnimator()
        addLoadAndErrorViews(context!!)
        initRecyclerView()
        if (!arguments!!.getBoolean(EXTRA_IS_FOR_GROUP)) {
            setupSearchView()
        }

        Amplitude.getInstance().logEvent("Opened Contacts")

        val hasGroupId = arguments!!.containsKey(EXTRA_GROUP_ID)
        // Null unless the fragment came from newInstanceForGroup.
        val groupId = if (hasGroupId) arguments!!.getLong(EXTRA_GROUP_ID) else null

        // onViewCreated can run again on the same fragment instance, so a presenter from an
        // earlier view is stopped before it is replaced.
        if (::presenter.isInitialized) {
            presenter.stop()
        }
        presenter = ContactsPresenter(this,
                                      Injection.provideGetMyOfflineUser(context!!),
                                      ContactsPaginator(Injection.provideGetMyFollowingUsers(context!!),
                                                              Injection.provideLoadUsersUseCase(context!!)),
                                      Injection.provideFollowUser(context!!),
                                      Injection.provideAutompleteUsersUseCase(context!!),
                                      Injection.provideGetGroupParticipants(activity!!),
                                      Injection.provideAddParticipantsUseCase(activity!!),
                groupId,
                Injection.uiScheduler)
        switchToLoad(true)
        // A pull-to-refresh resets the pagination state so the listener can request pages again,
        // then restarts loading.
        srlContacts.setOnRefreshListener {
            paginationListener.resetState()
            presenter.start()
        }
        presenter.start()
    }

    /**
     * Each delegate handles its own row type; none handles UserViewModel.
     */
    private fun initRecyclerView() {
        adapter.delegatesManager
                .addDelegate(FollowingContactDelegate(context!!, ColorGenerator(context!!), this))
                .addDelegate(OtherContactDelegate(context!!, ColorGenerator(context!!), this))
                .addDelegate(SubtitleDelegate(context!!))
                .addDelegate(LoadMoreDelegate())

        rvContacts.layoutManager = LinearLayoutManager(context!!)
        (rvContacts.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvContacts.adapter = adapter
        // The progress indicator shown here is hidden again in addContacts when the next page
        // arrives.
        paginationListener = InfiniteScrollListener(rvContacts, adapter) {
            Timber.i("Hi there, load this thing")
            paginationListener.showProgressIndicator()
            presenter.loadMore()
        }
        rvContacts.addOnScrollListener(paginationListener)
    }

    /**
     * Resets pagination like pull-to-refresh, and also switches to the loading state first.
     */
    override fun reloadAction() {
        paginationListener.resetState()
        switchToLoad()
        presenter.start()
    }

    /**
     * The swipe layout is the content that the load and error views cross-fade against.
     */
    override val mainView: View
        get() = srlContacts

    override fun showProgress() {
        switchToLoad(true)
    }

    override fun hideProgress() {
        switchToMain(true)
    }

    override fun clear() {
        adapter.clear()
    }

    /**
     * Ends both the pull-to-refresh spinner and the load-more indicator before appending the page.
     * The safe calls allow for the synthetic view being null.
     */
    override fun addContacts(users: List<Any>) {
        if (srlContacts?.isRefreshing ?: false) {
            srlContacts?.isRefreshing = false
        }
        paginationListener.hideProgressIndicator()
        adapter.addAll(users)
        switchToMain(true)
    }

    override fun addFollowingTitle() {
        val followingTitle = getString(R.string.contacts_section_following)
        adapter.add(SubtitleDelegate.Item(followingTitle))
    }

    override fun addOtherTitle() {
        val followTitle = getString(R.string.contacts_section_follow)
        adapter.add(SubtitleDelegate.Item(followTitle))
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * Keeps only the two contact model types, following ones first, and drops subtitles and
     * load-more rows. For example, [title, F1, title, O1, load-more] becomes [F1, O1].
     */
    override fun rebase() {
        val following = adapter.items.filterIsInstance<FollowingContactModel>()
        val other = adapter.items.filterIsInstance<OtherContactModel>()
        adapter.clear()
        if (following.isNotEmpty()) {
            adapter.addAll(following)
        }
        if (other.isNotEmpty()) {
            adapter.addAll(other)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCheckUserClick(user: User, position: Int) {
        Amplitude.getInstance().logEvent("Contacts: clicked on user")
        presenter.changeFollowingState(user, position)
    }

    /**
     * Replaces the row at the position the presenter passes back from onCheckUserClick.
     */
    override fun changeOtherContactFollowingState(contact: OtherContactModel,
                                                  adapterPosition: Int) {
        adapter.replace(contact, adapterPosition)
    }

    override fun onUserClick(user: User) {
        Amplitude.getInstance().logEvent("Contacts: clicked on user")
        val intent = UserProfileActivity.createIntent(context!!, user.id)

        startActivityForResult(intent, REQUEST_USER_PROFILE)
    }

    override fun onWriteUserClick(user: User) {
        Amplitude.getInstance().logEvent("Contacts: clicked write to on user")
        val intent = SingleChatActivity.openSingleChat(context!!, user)
        startActivityForResult(intent, WRITE_USER)
    }

    override fun onFollowingUserDeleteClick(user: User, position: Int) {
        Amplitude.getInstance().logEvent("Contacts: clicked on delete following user")
        presenter.deleteUserFromFollowing(user.id, position)
    }

    override fun showDeleteUserFailAlert() {
        AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.contacts_alert_delete_contact_fail))
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * Removing the last followed contact can leave an empty section, so the title is checked after
     * removal.
     */
    override fun onUserDeletedFromFollowing(adapterPosition: Int) {
        adapter.remove(adapterPosition)
        removeFollowingsTitleIfNeed()
    }

    /**
     * Remove 'Followings' title, if Followings is empty
     */
    private fun removeFollowingsTitleIfNeed() {
        // Finds the first and last subtitle. If they are adjacent, the first section has no rows.
        // For example, [following title, other title, O1] gives 0 and 1, so index 0 is removed.
        // With one subtitle both indices match, and with none both are -1, so nothing is removed.
        val indexOfStartFollowingsSection = adapter.items.indexOf(adapter.items.find { it is SubtitleDelegate.Item })
        val indexOfEndFollowingsSection = adapter.items.indexOf(adapter.items.findLast { it is SubtitleDelegate.Item })
        if (indexOfEndFollowingsSection == indexOfStartFollowingsSection + 1) {
            adapter.remove(indexOfStartFollowingsSection)
        }
    }

    override fun showInvitedParticipantsMessage(invitedToGroup: List<UserViewModel>) {
        // A single invitee is named; an empty or longer list gets the plural message.
        val message = if (invitedToGroup.size == 1) {
            getString(R.string.group_invited_participant_message, invitedToGroup[0].name)
        } else {
            getString(R.string.group_invited_participants_message)
        }

        AlertDialog.Builder(activity!!)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * searchViewAdapter is only set in non-group mode, so this must not run in group mode.
     */
    override fun onAutoCompleteUsersLoaded(searchText: String, users: List<User>) {
        searchViewAdapter.replaceAll(searchText, users)
        searchView?.hideProgress()
        searchView?.update()
    }

    /**
     * Only in non-group mode is the search view attached to the search action item.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!arguments!!.getBoolean(EXTRA_IS_FOR_GROUP)) {
            inflater.inflate(R.menu.menu_contacts, menu)

            val item = menu.findItem(R.id.action_search)
            searchView?.setMenuItem(item)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The presenter lives until the fragment is destroyed, not just its view.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode != RESULT_OK) {
            return
        }
        // Syncs a follow change made on the profile screen. A matching followed contact is
        // removed, and a matching other contact is replaced by a copy with the new flag. No change
        // is made if the flag is missing or unchanged.
        if (requestCode == REQUEST_USER_PROFILE) {
            val isFollowed = UserProfileActivity.unpackIsFollowed(intent)
            if (isFollowed == null) {
                return
            }
            val userId = UserProfileActivity.unpackUserId(intent)
            val contactContainer = adapter.items.find {
                it is ContactContainer && it.contact.id.equals(userId)
            } as ContactContainer?
            if (contactContainer != null) {
                if (contactContainer.contact.isFollowedByCurrentUser != isFollowed) {
                    val position = adapter.items.indexOf(contactContainer)
                    if (contactContainer is FollowingContactModel) {
                        adapter.remove(position)
                    } else if (contactContainer is OtherContactModel) {
                        val newUser = contactContainer.user.copy(isFollowedByCurrentUser = isFollowed)
                        adapter.replace(OtherContactModel(newUser), position)
                    }
                }
            }
            // Runs even when no row changed; with two subtitles it only removes one when the first
            // section is empty.
            removeFollowingsTitleIfNeed()
        } else if (requestCode == REQUEST_ADD_PARTICIPANTS) {
            val addedParticipants = AddParticipantActivity.unpackAddedParticipants(
                    intent)
            // Throws if the result carries no participant list.
            presenter.addParticipants(ArrayList(addedParticipants!!))
        } else if (requestCode == 9999) {
            // Only the first recognition result is used, and it is searched as a submitted query.
            val spoken = intent?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (spoken != null) {
                doSearch(spoken, true)
            }
        }
    }

    override fun showLoadingDialog() {
        // Indeterminate and not cancelable, so it stays until dismissLoadingDialog.
        progressDialog = ProgressDialog.show(context!!, null, getString(ru.brivavia.R.string.data_loading_message),
                true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    //region Search View
    var searchView: MaterialSearchView? = null
    private lateinit var searchViewAdapter: ContactsSearchViewAdapter
    /**
     * The last trimmed query, used to skip repeat searches while typing.
     */
    private var lastSearchQuery = ""

    private fun setupSearchView() {
        searchView?.visibility = View.VISIBLE
        // Tapping a suggestion opens that user's profile, the same as tapping a list row.
        searchViewAdapter = ContactsSearchViewAdapter(context!!) {
            onUserClick(searchViewAdapter.getItem(it) as User)
        }
        searchView?.run {
            setAdapter(searchViewAdapter)
            setOnQueryTextListener(BaseSearchListener(this@ContactsFragment))
            setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
                override fun onSearchViewShown() {

                }

                override fun onSearchViewClosed() {
                }

                // Starts the speech recognizer; its result comes back as request 9999 in
                // onActivityResult.
                override fun onVoiceClicked() {
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.hint_prompt))
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    startActivityForResult(intent, 9999)
                }
            })
        }
    }

    /**
     * A submit clears focus and always searches. Typed text that trims to the last query is
     * skipped: after "ann", typing "ann " does nothing, but submitting "ann" searches again. The
     * presenter gets the untrimmed query, and its callback hides the progress.
     */
    override fun doSearch(query: String, isSubmit: Boolean) {
        Amplitude.getInstance().logEvent("Contacts: searching")
        if (isSubmit) {
            searchView?.clearFocus()
        }
        if (query.trim() == lastSearchQuery && !isSubmit) return
        lastSearchQuery = query.trim()


        searchView?.showProgress()
        presenter.searchUsers(query) {
            searchView?.hideProgress()
        }
    }

    //endregion
}
