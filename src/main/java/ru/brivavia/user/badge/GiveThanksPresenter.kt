/*
 * Drives the screen for sending a badge to one user. On start it reads the current user offline
 * and uses that user's id to fetch the rewards they can send. The rewards reach the view on the UI
 * scheduler. Posting creates a badge publication with the chosen badge and text, addressed to the
 * target user, and shows loading until it finishes. Both chains are added to the inherited
 * subscriptions. Either one reports a failure to the view as its message.
 */
package ru.brivavia.user.badge

import io.reactivex.Scheduler
import java.util.Collections
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.publications.CreateBadgePublicationUseCase
import ru.brivavia.rewards.GetRewardsForSend
import ru.brivavia.rewards.RewardForSend

class GiveThanksPresenter(
        private val view: View,
        private val getRewardsForSend: GetRewardsForSend,
        private val createBadgePublicationUseCase: CreateBadgePublicationUseCase,
        private val uiScheduler: Scheduler,
        private val getMyOfflineUser: GetMyOfflineUser,
        private val userId: Long
) : SubscriptionsPresenter() {

    override fun start() = getRewardsForSend()

    fun getRewardsForSend() {
        // The rewards are chosen by the sender's id; userId is used only as the recipient.
        subscriptions += (getMyOfflineUser.execute(null)
                .flatMap { getRewardsForSend.execute(GetRewardsForSend.Params(it.id)) }
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            view.onRewardsLoaded(it)
                            view.showContent()
                        },
                        { view.showError(it.message) }
                )
        )
    }

    fun addHashTag(topicName: String) {
        // The trailing space keeps the next typed word apart from the tag.
        view.addPostText("#$topicName ")
    }

    fun createPost(text: String, selectedBadgeId: Long) {
        view.showLoading()
        // The recipient list holds only userId, converted to a string.
        subscriptions += (createBadgePublicationUseCase.execute(CreateBadgePublicationUseCase.Params(selectedBadgeId, text, Collections.singletonList(userId.toString())))
                .observeOn(uiScheduler)
                .subscribe(
                        { view.onPosted() },
                        { view.showError(it.message) }
                )
        )
    }

    interface View {
        fun showLoading()
        fun showContent()

        fun showError(message: String?)

        fun onRewardsLoaded(badges: List<RewardForSend>)

        fun onPosted()

        fun addPostText(text: String)
    }
}
