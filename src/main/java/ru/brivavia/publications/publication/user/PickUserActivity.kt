/*
 * Shows a searchable, endlessly scrolling list of users and hands the tapped user back to the
 * caller as an activity result. onCreate wires UserPresenter, the adapter and the search watcher.
 * The presenter answers through onUsersLoaded and showError, and LoadState switches between the
 * loading, main and error views. Typed text clears the list and asks for autocomplete results,
 * while scrolling appends further pages through loadUsers. Callers build the start intent with
 * navigate and read the chosen user with unpackUser.
 */
package ru.brivavia.publications.publication.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_pick_user.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchWatcherListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class PickUserActivity : BaseActivity(),
        UserDelegate.Callback,
        BaseSearchWatcherListener.SearchEventListener,
        UserPresenter.View,
        LoadState {

    private lateinit var presenter: UserPresenter
    private lateinit var adapter: DelegationAdapter
    private lateinit var participantDelegate: UserDelegate
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = rvUsers

    /**
     * Holds the trimmed text of the last search. Because it starts empty, input that trims to
     * nothing is ignored until some other query has been run.
     */
    private var lastSearchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_user)

        // The loading and error views are set up before anything calls switchToLoad, switchToMain
        // or switchToError.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened PickUser")

        presenter = UserPresenter(
                this,
                Injection.provideLoadUsersUseCase(this),
                Injection.provideAutompleteUsersUseCase(this),
                Injection.uiScheduler
        )

        initRecyclerView()
        setListeners()
        // The first load is requested only after initRecyclerView, because onUsersLoaded writes
        // into the adapter.
        presenter.loadUsers()
    }

    private fun initRecyclerView() {
        rvUsers.layoutManager = LinearLayoutManager(this)
        adapter = DelegationAdapter()
        participantDelegate = UserDelegate(this@PickUserActivity, adapter, this)
        adapter.delegatesManager.addDelegate(participantDelegate)
        rvUsers.adapter = adapter
        // The scroll listener passes its own argument to loadUsers, so later pages come through
        // the same onUsersLoaded path.
        rvUsers.addOnScrollListener(InfiniteScrollListener(rvUsers, adapter) { presenter.loadUsers(it) })
    }

    private fun setListeners() {
        etSearch.addTextChangedListener(BaseSearchWatcherListener(this, 200L))
    }

    override fun onUsersLoaded(users: List<UserViewModel>) {
        switchToMain()
        // Appends rather than replaces, so pages add up. A new search empties the list first in
        // doSearch.
        adapter.addAll(users)
    }

    override fun onItemClick(userViewModel: UserViewModel) {
        Amplitude.getInstance().logEvent("PickUser: picked user")

        val intent = Intent()
        // Stored under EXTRA_USER and read back as a Parcelable by unpackUser, so the two must use
        // the same key.
        intent.putExtra(EXTRA_USER, userViewModel)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }

    override fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("PickUser: searching")
        // Compares trimmed text. For example, typing "ann " after "ann" gives "ann" again and
        // returns early, so the list is not cleared and no request is made.
        if (query.trim() == lastSearchQuery) {
            return
        }
        lastSearchQuery = query.trim()
        // Clearing before the request stops autocomplete results from being appended below the
        // earlier list.
        adapter.clear()
        switchToLoad()
        presenter.autocompleteUsers(lastSearchQuery)
    }

    override fun reloadAction() {
        // Retries the plain user load, not the last search query.
        switchToLoad()
        presenter.loadUsers()
    }

    companion object {
        private const val EXTRA_USER = "ru.kingdom.EXTRA_USER"

        fun navigate(context: Context) =
                Intent(context, PickUserActivity::class.java)

        /**
         * Returns null when data is null or carries no EXTRA_USER, for example when the activity
         * finished without a pick.
         */
        fun unpackUser(data: Intent?): UserViewModel? =
                data?.getParcelableExtra(EXTRA_USER)
    }
}
