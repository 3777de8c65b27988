/*
 * Loads one reward by id and moves the view through its loading, content and error states.
 * setRewardId stores the id, and getReward passes it to the use case; start only calls getReward.
 * Results are delivered on the UI scheduler, and each subscription is added to the inherited
 * subscriptions collection.
 */
package ru.brivavia.user.reward

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.internal.di.Injection
import ru.brivavia.rewards.GetRewardUseCase

class RewardInfoPresenter(
    private val view: View,
    private val rewardUseCase: GetRewardUseCase
) : SubscriptionsPresenter() {

    private var rewardId: Long = 0

    fun setRewardId(rewardId: Long) {
        this.rewardId = rewardId
    }

    override fun start() {
        getReward()
    }

    fun getReward() {
        view.showLoading()

        val subscription = rewardUseCase.execute(GetRewardUseCase.Params(rewardId))
            .observeOn(Injection.uiScheduler)
            .doOnSuccess {
                // doOnSuccess runs before the success consumer, so the content view is shown first
                // and showRewardInfo fills it right after.
                view.showContent()
            }
            .subscribe(
                { view.showRewardInfo(it.largeIcon, it.title, it.description) },
                { view.showError(it.message) }
            )
        subscriptions += subscription
    }

    interface View {
        fun showLoading()

        fun showContent()

        fun showError(message: String?)

        fun showRewardInfo(icon: String, name: String, description: String)
    }
}
