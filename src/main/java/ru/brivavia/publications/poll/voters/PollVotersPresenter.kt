/*
 * Loads voters page by page for one publication id and index, fetching on the io scheduler and
 * delivering users to the view on the main thread. start resets to page 1, loadMore advances one
 * page while hasMore holds, and each response updates hasMore.
 */
package ru.brivavia.publications.poll.voters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.publications.GetVotingDetails
import timber.log.Timber

class PollVotersPresenter(
    val view: View,
    val getVotingDetails: GetVotingDetails,
    val id: Long,
    val index: Int
) : SubscriptionsPresenter() {

  var page: Int = 1
  var hasMore = true

  private fun loadStuff() {
    // requested fixes the page for this call. If page 3 fails, page goes back to 2 and the next
    // loadMore asks for 3 again, unless page has already moved on.
    val requested = page
    subscriptions += getVotingDetails.execute(GetVotingDetails.Params(id, index, requested))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ (data, hasMore) ->
          val users = data.map { voter -> voter.toUserViewModel() }
          this@PollVotersPresenter.hasMore = hasMore

          view.showParticipants(users)
        }, {
          // Step back so the next loadMore() asks for the failed page again.
          if (page == requested) page = requested - 1
          Timber.e(it)
        })
  }

  override fun start() {
    page = 1
    loadStuff()
  }

  fun onDisposed() {
    stop()
  }

  fun loadMore() {
    if (!hasMore) return
    page++
    loadStuff()
  }

  interface View {
    fun showParticipants(array: List<UserViewModel>)
  }
}
