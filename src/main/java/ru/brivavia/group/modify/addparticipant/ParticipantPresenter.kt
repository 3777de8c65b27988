/*
 * Drives a participant picker: it loads pages of users or autocomplete results, filters them and
 * hands view models to the view. It keeps a snapshot of the initial participants and a mutable
 * current set, and compares the two to report added and removed users. start must run first: it
 * fetches the own user and then loads the first page whether or not that fetch succeeded. The
 * initial lists hold either User or UserViewModel entries, and isComplex records which one was
 * given.
 */
package ru.brivavia.group.modify.addparticipant

import io.reactivex.Scheduler

import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import ru.brivavia.utils.toViewModel

import timber.log.Timber

class ParticipantPresenter(
    private val view: View,
    internal val needCheckInitial: Boolean,
    initialParticipants: ArrayList<UserViewModel>?,
    initialParticipantsComplex: ArrayList<User>?,

    private val getMyOfflineUser: GetMyOfflineUser,
    private val loadUsersUseCase: LoadUsersUseCase,
    private val autocompleteUsersUseCase: AutocompleteUsersUseCase,

    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {
    companion object {
        private const val START_PAGE = 1
    }

    /**
     * When the complex list is null, the view-model list is dereferenced with !!, so passing both
     * as null throws.
     */
    val isComplex: Boolean = initialParticipantsComplex != null
    /**
     * The snapshot and the current set are separate copies, so toggling participants never alters
     * the snapshot or the caller's list.
     */
    private var initialParticipants = ArrayList<Any>(if (!isComplex) initialParticipants!! else initialParticipantsComplex!!)
    private var curParticipants = ArrayList<Any>(if (!isComplex) initialParticipants!! else initialParticipantsComplex!!)
    /**
     * This stays -1 until the own user loads, and it stays -1 if that load fails.
     */
    private var myUserId = -1L
    private var curPage = START_PAGE

    interface View {
        fun onUsersLoaded(users: List<UserViewModel>)
        fun showError(text: String?)
    }

    // Lists may hold both User and UserViewModel entries, so users are matched by id
    private fun isListContainsUser(list: ArrayList<Any>, user: Any): Boolean {
        // Both branches compare ids against either element type; any other element type fails the
        // cast.
        return if (user is User) list.any {
            if (it is User) it.id == user.id
            else (it as UserViewModel).id == user.id
        } else (user as UserViewModel).let {
            list.any {
                if (it is User) it.id == user.id
                else (it as UserViewModel).id == user.id
            }
        }
    }

    /**
     * With initial {1,2} and current {2,3}, this returns [3] and getRemovedParticipants returns
     * [1].
     */
    fun getAddedParticipants(): ArrayList<Any> {
        val newList = ArrayList<Any>()

        curParticipants.forEach {
            if (!isListContainsUser(initialParticipants, it))
                newList.add(it)
        }
        return newList
    }

    fun getRemovedParticipants(): ArrayList<Any> {
        val newList = ArrayList<Any>()

        initialParticipants.forEach {
            if (!isListContainsUser(curParticipants, it))
                newList.add(it)
        }
        return newList
    }

    override fun start() {
        // The first page is requested only after the own-user request finishes, so myUserId is known.
        getMyUser()
    }

    fun loadUsers(offset: Int = 0) {
        // offset only signals a reset: zero restarts at the first page, and any other value moves
        // one page forward whatever its size.
        if (offset == 0) curPage = START_PAGE else curPage++
        subscriptions += loadUsersUseCase.execute(curPage)
            .map { it.data }
            .map(::filterUsers)
            .observeOn(uiScheduler)
            .subscribe({
                view.onUsersLoaded(it.map { it.toViewModel() })
            }, {
                Timber.e(it)
                // Errors are logged, the message, which may be null, goes to the view, and the
                // subscription ends.
                view.showError(it.message)
            })
    }

    fun updateParticipantStatus(userViewModel: UserViewModel, isParticipant: Boolean) {
        // Adding does not check for an existing entry; removing drops every entry with the id,
        // whatever its type.
        if (isParticipant) curParticipants.add(userViewModel)
        else curParticipants.removeAll { (if (it is User) it.id else (it as UserViewModel).id) == userViewModel.id }
    }

    fun autocompleteUsers(searchText: String?) {
        // A null query is sent as an empty string.
        subscriptions += autocompleteUsersUseCase.execute(searchText.orEmpty())
            .map(::filterUsers)
            .observeOn(uiScheduler)
            .subscribe({
                view.onUsersLoaded(it.map { it.toViewModel() })
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    private fun filterUsers(users: List<User>): List<User> {
        // In this mode only the own user is hidden; in the other mode users already in the initial
        // snapshot are hidden instead.
        return if (needCheckInitial) users.filter { it.id != myUserId }
        else users.filter { !isListContainsUser(initialParticipants, it) }
    }

    private fun getMyUser() {
        subscriptions.add(getMyOfflineUser.execute(null)
            .observeOn(uiScheduler)
            .doAfterTerminate { loadUsers() }
            .subscribe({
                // The subscriber runs before doAfterTerminate, so the id is set before loadUsers
                // filters the first page.
                myUserId = it.id
            }, {}))
    }
}
