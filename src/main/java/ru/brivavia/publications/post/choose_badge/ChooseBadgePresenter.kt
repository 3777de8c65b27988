/*
 * Loads the user's state and then the rewards the current user can send, moving a View through
 * loading, content and error states. start runs getState. A successful state load hands the state
 * to the view once, then always chains into getRewards, so rewards are never fetched before a
 * state load succeeds. Both requests are added to the inherited subscriptions, and each failure is
 * logged and its message passed to showError.
 */
package ru.brivavia.publications.post.choose_badge

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.rewards.GetRewardsForSend
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.users.GetState
import ru.brivavia.users.State
import timber.log.Timber

class ChooseBadgePresenter(
        val view: View,
        val uiScheduler: Scheduler,
        private val getRewardsForSend: GetRewardsForSend,
        private val authDataSource: AuthDataSource,
        private val getState: GetState
) : SubscriptionsPresenter() {

    /**
     * Keeps onStateSet to the first successful state load only; a later getState call, such as a
     * retry, reloads the rewards without giving the view a new state.
     */
    var isBadgeAdapterSet = false

    override fun start() {
        getState()
    }

    fun getState() {
        view.showLoading()
        subscriptions += getState.execute(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isBadgeAdapterSet) {
                        view.onStateSet(it)
                        isBadgeAdapterSet = true
                    }

                    getRewards()
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    fun getRewards() {
        view.showLoading()
        subscriptions += getRewardsForSend.execute(GetRewardsForSend.Params(authDataSource.myUserId()))
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            view.onRewardsLoaded(it)
                            view.showContent()
                        },
                        {
                            Timber.e(it)
                            view.showError(it.message)
                        }
                )
    }

    interface View {
        fun showLoading()

        fun showError(message: String?)

        fun showContent()

        fun onRewardsLoaded(rewards: List<RewardForSend>)

        fun onStateSet(state: State)
    }
}
