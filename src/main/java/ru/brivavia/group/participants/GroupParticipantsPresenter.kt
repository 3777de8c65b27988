/*
 * Shows a group's participants page by page, toggles following for a listed user, and adds
 * selected users to the group. Paging state lives in loadMoreUrl and isNoMoreData: each load sends
 * the current cursor, the response replaces it, and a null cursor marks the end. Follow changes
 * update the view before the request and revert on error. Results reach the view on uiScheduler,
 * and every subscription is added to the inherited subscriptions.
 */
package ru.brivavia.group.participants

import io.reactivex.Scheduler
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.publications.FollowUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import ru.brivavia.utils.toViewModel
import timber.log.Timber

class GroupParticipantsPresenter(
    private val view: View,
    private val getGroupParticipants: GetGroupParticipants,
    private val addParticipantsUseCase: AddParticipantsUseCase,
    private val followUser: FollowUser,
    @UiThread private val uiScheduler: Scheduler,
    val groupId: Long?
) : SubscriptionsPresenter() {

    /**
     * Cursor for the next page. It is null before the first load, and null after a load means the
     * last page arrived. It is set inside map, before observeOn, so the success handler already
     * sees the new value.
     */
    private var loadMoreUrl: String? = null
    private var isNoMoreData = false

    /**
     * Nothing loads without a groupId; loadGroupParticipants and addParticipants use groupId!! and
     * would throw on null.
     */
    override fun start() {
        groupId?.also {
            loadGroupParticipants()
        }
    }

    /**
     * Clearing both fields makes the next request start again from the first page.
     */
    internal fun reloadParticipants() {
        isNoMoreData = false
        loadMoreUrl = null
        loadGroupParticipants()
    }

    fun prefetch(users: List<UserViewModel>) {
        // Photolayer URLs come first, then avatars, with nulls dropped. For example, two users
        // where one lacks a photolayer give three URLs.
        view.prefetch((users.map { it.photolayerUrl } + users.map { it.avatarUrl }).filterNotNull())
    }

    internal fun loadGroupParticipants() {
        if (isNoMoreData) {
            // Once the end is reached, the view still gets a call, with an empty page and no
            // request.
            return view.showMoreParticipants(emptyList())
        }
        subscriptions += getGroupParticipants.execute(GetGroupParticipants.Params(groupId!!, loadMoreUrl))
            .map {
                loadMoreUrl = it.loadMoreUrl // updates load more url!
                it.users.map(User::toViewModel)
            }.observeOn(uiScheduler)
            .subscribe(
                {
                    if (loadMoreUrl == null) {
                        isNoMoreData = true
                    }
                    prefetch(it)
                    view.showMoreParticipants(it)
                },
                ::processError
            )
    }

    fun changeFollowingState(user: UserViewModel, adapterPosition: Int) {
        // The view flips first; needFollow is the requested new state.
        val needFollow = changeViewUserFollowingState(user, !user.isFollowedByCurrentUser, adapterPosition)
        subscriptions += followUser.execute(FollowUser.Params(user.id, needFollow))
            .observeOn(uiScheduler)
            .subscribe(
                {},
                { e ->
                    Timber.e(e)
                    // The same original user is restored to its previous state, at the same
                    // adapter position.
                    changeViewUserFollowingState(user, !needFollow, adapterPosition)
                }
            )
    }

    private fun changeViewUserFollowingState(user: UserViewModel, needFollow: Boolean, adapterPosition: Int): Boolean {
        val newUserModel = user.copy(isFollowedByCurrentUser = needFollow)
        view.changeOtherContactFollowingState(newUserModel, adapterPosition)
        return needFollow
    }

    internal fun addParticipants(users: List<UserViewModel>) {
        // An empty selection sends no request and shows no progress.
        if (users.isEmpty()) return

        view.showProgress()
        subscriptions += addParticipantsUseCase.execute(AddParticipantsUseCase.Params(groupId!!, users.map(UserViewModel::id)))
            .observeOn(uiScheduler)
            .map {
                // Null lists from the response stay null. hideProgress runs after either the
                // success or the error handler.
                AddedParticipantsViewModel(
                    it.addedToGroup?.map(User::toViewModel),
                    it.invitedToGroup?.map(User::toViewModel)
                )
            }.doAfterTerminate { view.hideProgress() }
            .subscribe(
                {
                    it.addedToGroup?.also { view.onParticipantsAdded(it) }
                    // The added callback fires even for an empty list, but the invited message is
                    // shown only when someone was invited.
                    it.invitedToGroup?.also { if (it.isNotEmpty()) view.showInvitedParticipantsMessage(it) }
                },
                ::processError
            )
    }

    private fun processError(error: Throwable) {
        view.showError(error.message)
    }

    interface View {
        fun showProgress()
        fun hideProgress()
        fun showMoreParticipants(users: List<UserViewModel>)
        fun changeOtherContactFollowingState(user: UserViewModel, adapterPosition: Int)
        fun onParticipantsAdded(addedToGroup: List<UserViewModel>)
        fun showInvitedParticipantsMessage(invitedToGroup: List<UserViewModel>)
        fun showError(message: String?)
        fun prefetch(urls: List<String>)
    }

    private class AddedParticipantsViewModel(val addedToGroup: List<UserViewModel>?, val invitedToGroup: List<UserViewModel>?)
}
