/*
 * Shows a paged list of voters for the publication id and index passed in the intent, and opens a
 * user's profile when a row or its menu is tapped. onCreate builds the list and its scroll
 * listener, then creates the presenter and starts the first load. The presenter hands each page
 * back through showParticipants, which appends it to the adapter, and the scroll listener's
 * onLoadMore asks for the next page.
 */
package ru.brivavia.publications.poll.voters

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_poll_voters.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.group.participants.GroupParticipantDelegate
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R
import timber.log.Timber

class PollVotersActivity : BaseActivity(), PollVotersPresenter.View, LoadState {

  companion object {

    const val EXTRA_TITLE = "EXTRA_TITLE"
    const val EXTRA_INDEX = "EXTRA_POLL"
    const val EXTRA_PUBLICATION_ID = "EXTRA_PUBLICATION_ID"

    /**
     * onCreate reads these extras back, and the publication id and index default to 0 when they
     * are absent.
     */
    fun createIntent(context: Context, index: Int, publicationId: Long, title: String): Intent {
      return Intent(context, PollVotersActivity::class.java)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_INDEX, index)
          .putExtra(EXTRA_PUBLICATION_ID, publicationId)

    }
  }

  private var adapter = DelegationAdapter()

  override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

  override lateinit var tvErrorMessage: TextView

  /**
   * The list is the content view that LoadState uses alongside the loading and error views.
   */
  override val mainView: View
    get() = rvPoll

  private lateinit var paginationListener: InfiniteScrollListener

  /**
   * Restarts the presenter, which sets its page back to 1 and requests that page again.
   */
  override fun reloadAction() {
    presenter.start()
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_poll_voters)
    initCrossFadeAnimator()
    addLoadAndErrorViews(this)
    val id = intent.getLongExtra(EXTRA_PUBLICATION_ID, 0)
    val index = intent.getIntExtra(EXTRA_INDEX, 0)

    val title = intent.getStringExtra(EXTRA_TITLE)

    setTitle(title)
    setupRecyclerView()

    // The presenter is created after setupRecyclerView, which works because the scroll lambda
    // reads presenter only when it fires, not when it is built.
    presenter = PollVotersPresenter(
        this,
        Injection.provideGetVotingDetails(),
        id,
        index
    )
    presenter.start()
  }

  lateinit var presenter: PollVotersPresenter

  private fun setupRecyclerView() {
    adapter.run {
      with(delegatesManager) {
        val context = this@PollVotersActivity
        // A row tap and a menu tap both open the profile of the user at that position. The cast
        // holds because items are added only through showParticipants, which adds UserViewModel
        // values.
        addDelegate(
            GroupParticipantDelegate(
                context,
                Injection.provideColorGenerator(context),
                false,
                callback = { pos ->
                  val userViewModel = adapter.items[pos] as UserViewModel
                  startActivity(
                      UserProfileActivity.createIntent(
                          this@PollVotersActivity,
                          userViewModel.id
                      )
                  )
                },
                menuClickCallback = { pos ->
                  val userViewModel = adapter.items[pos] as UserViewModel
                  startActivity(
                      UserProfileActivity.createIntent(
                          this@PollVotersActivity,
                          userViewModel.id
                      )
                  )
                }
            )
        )


      }
    }
    with(rvPoll) {
      layoutManager = LinearLayoutManager(this@PollVotersActivity)
      adapter = this@PollVotersActivity.adapter


    }

    // The progress indicator is shown only while the presenter reports more pages. loadMore also
    // returns early once hasMore is false.
    paginationListener = InfiniteScrollListener(rvPoll, adapter, onLoadMore = {
      Timber.i("Hi there, load this thing")
      if (presenter.hasMore) paginationListener.showProgressIndicator()
      presenter.loadMore()
    })

    rvPoll.addOnScrollListener(paginationListener)
  }

  /**
   * Each page is appended rather than replacing the list. The empty state is shown only when no
   * item has arrived from any page so far, for example when the first page has zero voters.
   */
  override fun showParticipants(array: List<UserViewModel>) {

    adapter.addAll(array)
    adapter.notifyDataSetChanged()
    if (adapter.items.isEmpty()) {
      switchToEmpty()
    }
  }

  /**
   * Teardown is passed to the presenter's stop() when the activity is destroyed.
   */
  override fun onDestroy() {
    super.onDestroy()

    presenter.onDisposed()
  }

  /**
   * The toolbar becomes the support action bar first, because the title is set through
   * supportActionBar.
   */
  fun setTitle(title: String) {
    setSupportActionBar(toolbar)
    supportActionBar?.setTitle(title)
  }

}
