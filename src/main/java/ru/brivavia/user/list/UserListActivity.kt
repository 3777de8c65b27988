/*
 * Shows a paged list of the users who follow, or are followed by, one user, picked by the id and
 * flag extras that the two intent builders set. onCreate reads the extras, sets the title, adds
 * the load and error views and builds the list. It then creates the presenter and starts it. The
 * presenter calls back into showLoad, displayUsers, showError and prefetch. Scrolling near the end
 * asks it for the next page, swipe-to-refresh restarts from page one, and reloadAction runs start
 * again.
 */
package ru.brivavia.user.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_user_list.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.group.participants.GroupParticipantDelegate
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R

import timber.log.Timber

class UserListActivity : BaseActivity(), LoadState, UserListPresenter.View {

    private lateinit var presenter: UserListPresenter
    private lateinit var adapter: DelegationAdapter
    private lateinit var paginationListener: InfiniteScrollListener


    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    companion object {

        private const val USER_ID_EXTRA = "USER_ID"
        private const val IS_FOR_FOLLOWERS = "IS_FOR_FOLLOWERS"

        fun openForFollowing(context: Context, userId: Long) =
            Intent(context, UserListActivity::class.java)
                .putExtra(USER_ID_EXTRA, userId)
                .putExtra(IS_FOR_FOLLOWERS, false)

        fun openForFollowers(context: Context, userId: Long) =
            Intent(context, UserListActivity::class.java)
                .putExtra(USER_ID_EXTRA, userId)
                .putExtra(IS_FOR_FOLLOWERS, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        // A missing extra gives 0, which is passed to the presenter unchanged.
        val id = intent.getLongExtra(USER_ID_EXTRA, 0)
        // A missing flag gives false, so the screen falls back to the following list.
        val isForFollowers = intent.getBooleanExtra(IS_FOR_FOLLOWERS, false)
        if (isForFollowers) {
            setTitle(R.string.user_followers_title)
        } else {
            setTitle(R.string.user_following_title)
        }
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        // This runs before the presenter is assigned; its lambdas read presenter only when a
        // scroll or refresh fires, which is after onCreate has finished.
        setupRecyclerView()

        Amplitude.getInstance().logEvent("Opened UserProfile")
        presenter = UserListPresenter(
            isForFollowers, id,
            Injection.provideFollowingUsers(),
            Injection.provideFollowerUsers(), this
        )
        presenter.start()
    }

    override fun prefetch(urls: List<String>) {
        ImageLoader.prefetch(recyclerView.context, urls)
    }

    /**
     * Builds an adapter with a delegate for user rows and a LoadMoreDelegate for the paging
     * footer. A row click casts the item at that position to UserViewModel and opens that user's
     * profile by id.
     */
    fun setupRecyclerView() {
        adapter = DelegationAdapter()
        adapter.delegatesManager.addDelegate(
            GroupParticipantDelegate(this, Injection.provideColorGenerator(this), false,
                { position: Int ->
                    val item = adapter.items[position] as UserViewModel
                    startActivity(UserProfileActivity.createIntent(this, item.id))
                }, { position: Int ->
                    Timber.e("t")
                }
            )
        ).addDelegate(LoadMoreDelegate())


        recyclerView.run {

            layoutManager = LinearLayoutManager(context)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // Inside run, a plain adapter would mean the RecyclerView's own property, so the
            // activity's field is named explicitly.
            adapter = this@UserListActivity.adapter
            // The lambda reads paginationListener itself, which is safe because it only runs after
            // this assignment.
            paginationListener =
                InfiniteScrollListener(recyclerView, this@UserListActivity.adapter, onLoadMore = {
                    // Request the next page only when the list already holds users and a page is left
                    val lastItem = this@UserListActivity.adapter.items.findLast { it is UserViewModel }
                    if (lastItem is UserViewModel && !presenter.isNoMoreData) {
                        // Shows the footer spinner before the request so the user sees the next
                        // page loading.
                        paginationListener.showProgressIndicator()
                        presenter.getMoreParticipants()
                    }
                })
            addOnScrollListener(paginationListener)

            // Refresh resets the presenter to page 1, so the answer comes back with isInitial true
            // and replaces the list.
            swipeLayout.setOnRefreshListener {
                presenter.reloadParticipants()
            }
        }
    }


    /**
     * Switches to the list and stops the refresh spinner. On the first page the adapter is cleared
     * before the users are added, so a reload replaces the rows. Later pages are appended: 20
     * users, then a second page of 20, gives 40 rows.
     */
    override fun displayUsers(users: List<UserViewModel>, isInitial: Boolean) {
        switchToMain(true)
        swipeLayout.isRefreshing = false

        if (isInitial) {
            adapter.clear()
        }

        adapter.addAll(users)
    }

    /**
     * Any failed page, not only the first, switches the whole screen to the error view and stops
     * the refresh spinner.
     */
    override fun showError(text: String?) {
        switchToError(true)
        swipeLayout.isRefreshing = false
        tvErrorMessage.text = text
    }

    /**
     * The presenter calls this only when it asks for page 1.
     */
    override fun showLoad() {
        switchToLoad(true)
    }

    /**
     * The list is the view that cross-fades with the load and error views.
     */
    override val mainView: View
        get() = recyclerView

    /**
     * Calls start again with the presenter's current page and flag left as they are.
     */
    override fun reloadAction() {
        presenter.start()
    }
}
