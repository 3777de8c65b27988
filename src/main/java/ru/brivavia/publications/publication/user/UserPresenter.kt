/*
 * Loads pages of users, or autocomplete matches, through two use cases, maps each User to a
 * UserViewModel and hands the list to the View on the UI scheduler. Paging state lives in curPage,
 * which loadUsers resets or advances. autocompleteUsers cancels its previous search before
 * starting a new one. Both paths log failures and pass the error message to View.showError.
 */
package ru.brivavia.publications.publication.user

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class UserPresenter(private val view: UserPresenter.View,
                            private val loadUsersUseCase: LoadUsersUseCase,
                            private val autocompleteUsersUseCase: AutocompleteUsersUseCase,
                            @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * Page number sent with the next request. Only loadUsers changes it.
     */
    private var curPage = START_PAGE

    private var autocompleteSubscription: Disposable? = null

    override fun start() {}


    fun loadUsers(offset: Int = 0) {

        // Any nonzero offset advances exactly one page, and its value is otherwise ignored. For
        // example, offset 20 after page 1 requests page 2.
        if (offset == 0) {
            curPage = START_PAGE
        } else {
            curPage++
        }
        val subscribing = loadUsersUseCase.execute(curPage)
                .map { it.data.map(User::toViewModel) }
                .observeOn(uiScheduler)
                .subscribe({ view.onUsersLoaded(it) }, {
                    Timber.e(it)
                    view.showError(it.message)
                })

        subscriptions.add(subscribing)
    }

    fun autocompleteUsers(searchText: String?) {
        // Disposing the prior search stops an older, slower result from replacing newer matches. A
        // null searchText is sent as an empty string.
        autocompleteSubscription?.dispose()
        val subscribing = autocompleteUsersUseCase.execute(searchText.orEmpty())
                .map { it.map(User::toViewModel) }
                .observeOn(uiScheduler)
                .subscribe({ view.onUsersLoaded(it) }, {
                    Timber.e(it)
                    view.showError(it.message)
                })

        autocompleteSubscription = subscribing
        subscriptions.add(subscribing)
    }


    interface View {
        fun onUsersLoaded(users: List<UserViewModel>)
        fun showError(text: String?)
    }

    companion object {
        private const val START_PAGE = 1
    }
}

/**
 * Only the large avatar URL is kept. It is null when the user has no avatar.
 */
fun User.toViewModel() = UserViewModel(id, fullName, avatar?.large, mainAlias)
