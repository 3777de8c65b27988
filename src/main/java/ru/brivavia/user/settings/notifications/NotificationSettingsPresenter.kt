/*
 * Presents notification settings. It loads the general settings and the per-event push settings
 * through use cases, hands the results to the View, and writes changes back through the matching
 * setter use cases. Each request's subscription is added to `subscriptions` from
 * SubscriptionsPresenter. `start` loads only the general settings, so push settings load only when
 * a caller invokes `getPushSettings`. Every chain only logs failures with Timber, so the View gets
 * no error callback and keeps whatever it last showed.
 */
package ru.brivavia.user.settings.notifications

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.notifications.GetPushSettingsUseCase
import ru.brivavia.notifications.SetPushSettingsUseCase
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.settings.push.SetAllSettingsUseCase
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * The View and the four use cases come in through the constructor; load results and
 * `setAllSettings` results are observed on `uiScheduler`.
 */
class NotificationSettingsPresenter(

        private val view: View,
        private val getAllSettingsUseCase: GetAllSettingsUseCase,
        private val setAllSettingsUseCase: SetAllSettingsUseCase,
        private val getPushSettingsUseCase: GetPushSettingsUseCase,
        private val setPushSettingsUseCase: SetPushSettingsUseCase,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * These are the callbacks the presenter drives, and they receive plain values rather than the
     * settings objects.
     */
    interface View {
        fun setPushSettings(postReply: Boolean,
                            commentedPost: Boolean,
                            commentLike: Boolean,
                            postLike: Boolean,
                            commentHelpful: Boolean,
                            commentMentioned: Boolean,
                            postMentioned: Boolean,
                            addToGroup: Boolean,
                            inviteToGroup: Boolean,
                            newFollower: Boolean)

        fun showSettings(
                pushEnabled: Boolean,
                vibrationEnabled: Boolean,
                soundEnabled: Boolean,
                ledEnabled: Boolean,
                blockedChatsForNotifications: Set<String>
        )
    }

    override fun start() {
        getAllSettings()
    }

    private fun getAllSettings() {
        // Passes null as the use case parameter, and switches results to `uiScheduler` before they
        // touch the View.
        subscriptions += getAllSettingsUseCase.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ (isPushEnabled, isVibrationEnabled, isSoundEnabled, isLEDEnabled, blockedChatsForNotifications):
                             AllSettings ->
                    Timber.i("Chats length: ${blockedChatsForNotifications.size}")
                    // The lambda destructures AllSettings by position, so the order of its
                    // components must match these five names; reordering them would swap values
                    // silently.
                    view.showSettings(isPushEnabled, isVibrationEnabled, isSoundEnabled, isLEDEnabled, blockedChatsForNotifications)
                }, {
                    // The failure is only logged, and the View is not told about it.
                    Timber.e(it)
                })
    }

    fun getPushSettings() {
        // This chain adds no `subscribeOn` of its own, unlike `setPushSettings`.
        subscriptions += getPushSettingsUseCase.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    // Fields are passed in the View's parameter order. Both lists must stay
                    // aligned, because every argument is a Boolean and a swap would still compile.
                    view.setPushSettings(
                            it.postReply,
                            it.commentedPost,
                            it.commentLike,
                            it.postLike,
                            it.commentHelpful,
                            it.commentMentioned,
                            it.postMentioned,
                            it.addToGroup,
                            it.inviteToGroup,
                            it.newFollower
                    )
                }, {
                    Timber.e(it)
                })
    }

    /**
     * Every flag defaults to null, so a caller can name just the flags that changed; for example,
     * `setPushSettings(postLike = true)` sends true for `postLike` and null for the other nine.
     */
    fun setPushSettings(postReply: Boolean? = null,
                        commentedPost: Boolean? = null,
                        commentLike: Boolean? = null,
                        postLike: Boolean? = null,
                        commentHelpful: Boolean? = null,
                        commentMentioned: Boolean? = null,
                        postMentioned: Boolean? = null,
                        addToGroup: Boolean? = null,
                        inviteToGroup: Boolean? = null,
                        newFollower: Boolean? = null) {
        // Work is subscribed on the io scheduler and observed on the Android main thread directly
        // rather than on `uiScheduler`, and success does nothing.
        subscriptions += setPushSettingsUseCase.execute(
                SetPushSettingsUseCase.Params(
                        postReply,
                        commentedPost,
                        commentLike,
                        postLike,
                        commentHelpful,
                        commentMentioned,
                        postMentioned,
                        addToGroup,
                        inviteToGroup,
                        newFollower
                ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    Timber.e(it)
                })
    }

    /**
     * Unlike `setPushSettings`, all five values are required, so a caller must pass the full state
     * each time.
     */
    fun setAllSettings(
            isPushEnabled: Boolean,
            isVibrationEnabled: Boolean,
            isSoundEnabled: Boolean,
            isLEDEnabled: Boolean,
            blockedChatsForNotifications: Set<String>
    ) {
        val params = SetAllSettingsUseCase.Params(
                isPushEnabled,
                isVibrationEnabled,
                isSoundEnabled,
                isLEDEnabled,
                blockedChatsForNotifications
        )
        // Success is ignored, and the View is not refreshed after saving.
        subscriptions += setAllSettingsUseCase.execute(params)
                .observeOn(uiScheduler)
                .subscribe({}, { Timber.e(it) })
    }

}
