/*
 * Shows a contacts list in one of two modes, chosen by whether groupId is null. With no group it
 * shows the current user's contacts, paged through ContactsPaginator. With a group it shows that
 * group's participants, paged by a load-more URL. start and loadMore send each request to the
 * matching loader, and every pipeline switches to uiScheduler before pushing view models into
 * View. loadMoreUrl, isNoMoreData and page are used only by the participant path, while
 * followChangeBlocks and myUserId serve follow toggling and search. Every subscription is added to
 * subscriptions from SubscriptionsPresenter.
 */
package ru.brivavia.main.contacts

import androidx.collection.LongSparseArray
import io.reactivex.Scheduler
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.publications.FollowUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import ru.brivavia.utils.toViewModel
import timber.log.Timber

class ContactsPresenter constructor(
    private val view: View,
    private val getMyOfflineUser: GetMyOfflineUser,
    private val getContacts: ContactsPaginator,
    private val followUser: FollowUser,
    private val autocompleteUsersUseCase: AutocompleteUsersUseCase,
    private val getGroupParticipants: GetGroupParticipants,
    private val addParticipantsUseCase: AddParticipantsUseCase,
    private var groupId: Long?,
    @param:UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Next-page URL from the last participants response; null before the first load and again once
     * a response carries none.
     */
    private var loadMoreUrl: String? = null
    /**
     * Set once a participants response has no loadMoreUrl, after which loadGroupParticipants stops
     * requesting.
     */
    private var isNoMoreData = false
    /**
     * Count of participant pages received; while it is 0 the next result clears the view instead
     * of appending.
     */
    private var page = 0
    /**
     * Keys are user ids with a follow request in flight; only the key's presence is checked, never
     * the stored value.
     */
    private var followChangeBlocks = LongSparseArray<Boolean>()

    /**
     * Stays -1 until reloadUsers resolves the offline user; searchUsers drops results with this
     * id.
     */
    private var myUserId = -1L

    override fun start() {
        if (groupId == null) {
            reloadUsers()
        } else {
            reloadParticipants()
        }
    }

    /**
     * Resets paging so the following load requests the first page and replaces the list.
     */
    private fun reloadParticipants() {
        isNoMoreData = false
        loadMoreUrl = null
        page = 0
        loadGroupParticipants()
    }

    private fun loadGroupParticipants() {
        // After the last page an empty list is still sent, so the view gets an addContacts call
        // for each loadMore.
        if (isNoMoreData) {
            view.addContacts(emptyList<Any>())
            return
        }
        // groupId!! throws on null; this is only reached from start or loadMore when groupId is
        // set.
        subscriptions += getGroupParticipants.execute(GetGroupParticipants.Params(groupId!!, loadMoreUrl))
            .map {
                // Written in map, before observeOn, so the success handler below reads the value
                // from this same response.
                loadMoreUrl = it.loadMoreUrl
                // Splits users into followed and not followed; invitedToGroup is always an empty
                // list on this path.
                AddedParticipantsViewModel(
                    it.users.filter { it.isFollowedByCurrentUser }.map { FollowingContactModel(it) },
                    it.users.filter { !it.isFollowedByCurrentUser }.map { OtherContactModel(it) },
                    listOf()
                )
            }
            .observeOn(uiScheduler)
            .subscribe(
                {
                    // Clearing only on page 0 lets reloadParticipants replace the list while later
                    // pages append, since page is incremented after adding.
                    if (page == 0) {
                        view.clear()
                    }
                    if (loadMoreUrl == null) {
                        isNoMoreData = true
                    }

                    it.followingContacts?.let {
                        prefetch(it)
                        view.addContacts(it)
                        Timber.i("Following contacts: ${it.size}")
                    }

                    it.otherContacts?.let {
                        prefetchOthers(it)
                        view.addContacts(it)
                        Timber.i("Other contacts: ${it.size}")
                    }

                    page++

                    view.rebase()
                },
                ::processError
            )
    }

    /**
     * Passes each contact's largest avatar URL, null where there is no avatar, so the list keeps
     * the input size.
     */
    fun prefetch(list: List<FollowingContactModel>) {
        view.prefetch(
            list.map { it.user.avatar?.maxAvailable }
        )
    }

    fun prefetchOthers(list: List<OtherContactModel>) {
        view.prefetch(
            list.map { it.user.avatar?.maxAvailable }
        )
    }

    /**
     * An empty selection returns before any progress indicator appears.
     */
    internal fun addParticipants(users: List<UserViewModel>) {
        if (users.isEmpty()) {
            return
        }
        view.showProgress()
        val params = AddParticipantsUseCase.Params(groupId!!, users.map { it.id })
        subscriptions += addParticipantsUseCase.execute(params)
            .observeOn(uiScheduler)
            .map {
                // A null addedToGroup yields null lists, which the ?.let checks below skip.
                AddedParticipantsViewModel(
                    it.addedToGroup?.filter { it.isFollowedByCurrentUser }?.map { FollowingContactModel(it) },
                    it.addedToGroup?.filter { !it.isFollowedByCurrentUser }?.map { OtherContactModel(it) },
                    it.invitedToGroup?.map { it.toViewModel() }
                )
            }
            .doAfterTerminate {
                // Runs after success or error, so progress is always hidden once the request ends.
                view.hideProgress()
            }
            .subscribe(
                {
                    it.followingContacts?.let {
                        view.addContacts(it)
                    }
                    it.otherContacts?.let {
                        view.addContacts(it)
                    }
                    it.invitedToGroup?.let {
                        if (it.isNotEmpty()) {
                            view.showInvitedParticipantsMessage(it)
                        }
                    }
                    view.rebase()
                },
                ::processError
            )
    }

    /**
     * Nullable lists keep an absent server field apart from an empty one.
     */
    private class AddedParticipantsViewModel(
        val followingContacts: List<FollowingContactModel>?,
        val otherContacts: List<OtherContactModel>?,
        val invitedToGroup: List<UserViewModel>?
    )

    /**
     * Resolves the current user first, records the id for search filtering, then refreshes the
     * paginator for that id.
     */
    private fun reloadUsers() {
        subscriptions += getMyOfflineUser.execute(null)
            .flatMap {
                myUserId = it.id
                getContacts.refresh(it.id)
            }
            .observeOn(uiScheduler)
            .subscribe(
                { contacts ->
                    view.clear()
                    addTitleIfNeed(contacts.needAddFollowingsTitle, contacts.needAddOthersTitle)
                    addContactsToView(contacts)
                    // needLoadNext starts the next page at once; loadUsers keeps chaining itself
                    // until the paginator reports no need.
                    if (contacts.needLoadNext) {
                        loadUsers()
                    }
                },
                ::processError
            )
    }

    /**
     * The view flips before the request is sent. Example: a user not followed gives needFollow
     * true and the row shows followed; if the request fails, the row is reset with !needFollow,
     * false. Taps for the same user are ignored while its request is pending.
     */
    fun changeFollowingState(user: User, adapterPosition: Int) {
        if (followChangeBlocks.indexOfKey(user.id) >= 0) {
            return
        }
        followChangeBlocks.put(user.id, true)
        val needFollow = changeViewUserFollowingState(user, !user.isFollowedByCurrentUser, adapterPosition)
        subscriptions += followUser.execute(FollowUser.Params(user.id, needFollow))
            .observeOn(uiScheduler)
            .doAfterTerminate {
                // Cleared on success or error, so the user can be toggled again.
                followChangeBlocks.removeChangeBlock(user.id)
            }
            .subscribe(
                {
                },
                { e ->
                    Timber.e(e)
                    changeViewUserFollowingState(user, !needFollow, adapterPosition)
                }
            )
    }

    /**
     * Always rebuilds the row as an OtherContactModel from a copy of the user, and returns
     * needFollow so the caller can send it.
     */
    private fun changeViewUserFollowingState(user: User, needFollow: Boolean, adapterPosition: Int): Boolean {
        val user = user.copy(isFollowedByCurrentUser = needFollow)
        view.changeOtherContactFollowingState(OtherContactModel(user), adapterPosition)
        return needFollow
    }

    /**
     * The loading dialog is dismissed on either outcome; a failure only shows an alert and leaves
     * the list unchanged.
     */
    fun deleteUserFromFollowing(userId: Long, adapterPosition: Int) {
        view.showLoadingDialog()
        val request = followUser.execute(FollowUser.Params(userId, false))
            .observeOn(uiScheduler)

        subscriptions += request
            .doAfterTerminate {
                view.dismissLoadingDialog()
            }
            .subscribe(
                {
                    view.onUserDeletedFromFollowing(adapterPosition)
                },
                {
                    view.showDeleteUserFailAlert()
                }
            )
    }


    /**
     * onTerminate runs after success or failure; errors are only logged, and the current user is
     * filtered out.
     */
    fun searchUsers(searchText: String, onTerminate: () -> Unit) {
        subscriptions += autocompleteUsersUseCase.execute(searchText)
            .map { it.filter { it.id != myUserId } }
            .observeOn(uiScheduler)
            .doAfterTerminate {
                onTerminate.invoke()
            }
            .subscribe(
                {
                    view.onAutoCompleteUsersLoaded(searchText, it)
                },
                Timber::e
            )
    }

    fun loadMore() {
        if (groupId == null) {
            loadUsers()
        } else {
            loadGroupParticipants()
        }
    }

    /**
     * Continues the paging that reloadUsers began with refresh.
     */
    private fun loadUsers() {
        subscriptions += getContacts.next()
            .observeOn(uiScheduler)
            .subscribe(
                { contacts ->
                    Timber.i("Loaded ${contacts.users.size} contacts")
                    addTitleIfNeed(contacts.needAddFollowingsTitle, contacts.needAddOthersTitle)
                    addContactsToView(contacts)
                    if (contacts.needLoadNext) {
                        loadUsers()
                    }
                },
                ::processError
            )
    }

    /**
     * Any state other than FOLLOWING or OTHER adds nothing to the view.
     */
    private fun addContactsToView(contacts: ContactsPaginator.PagedContacts) {
        when (contacts.state) {
            ContactsPaginator.State.FOLLOWING -> {
                val followings = contacts.users.map { FollowingContactModel(it) }
                prefetch(followings)
                view.addContacts(followings)
            }
            ContactsPaginator.State.OTHER -> {
                val others = contacts.users.map { OtherContactModel(it) }
                prefetchOthers(others)
                view.addContacts(others)
            }
            else -> {
            }
        }
    }

    /**
     * Called before addContactsToView so a section header comes before that page's rows.
     */
    private fun addTitleIfNeed(needAddFollowingsTitle: Boolean, needAddOthersTitle: Boolean) {
        if (needAddFollowingsTitle) {
            Timber.i("Added followings contacts title")
            view.addFollowingTitle()
        }
        if (needAddOthersTitle) {
            Timber.i("Added others contacts title")
            view.addOtherTitle()
        }
    }

    private fun processError(error: Throwable) {
        // error.message may be null and is passed on unchanged.
        view.showError(error.message)
    }

    /**
     * Deletes the entry when present; a missing key is a no-op.
     */
    private fun LongSparseArray<Boolean>.removeChangeBlock(key: Long) {
        val index = indexOfKey(key)
        if (index >= 0) {
            delete(keyAt(index))
        }
    }

    interface View {
        fun addFollowingTitle()
        fun addOtherTitle()
        /**
         * Takes List<Any>, so following, other and empty lists all go through this one call.
         */
        fun addContacts(users: List<Any>)
        fun changeOtherContactFollowingState(contact: OtherContactModel, adapterPosition: Int)
        fun showError(message: String?)
        fun clear()
        fun rebase()
        fun onUserDeletedFromFollowing(adapterPosition: Int)
        fun showDeleteUserFailAlert()
        fun prefetch(urls: List<String?>)
        fun showProgress()
        fun hideProgress()
        fun showInvitedParticipantsMessage(users: List<UserViewModel>)
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun onAutoCompleteUsersLoaded(searchText: String, users: List<User>)
    }

}
