package ru.brivavia.feedback

import io.reactivex.Scheduler

import ru.brivavia.app.BuildConfig
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * Sends the feedback form. Branded builds know their company, so only the others ask for it.
 */
class FeedbackPresenter(
        private val view: View,
        private val sendFeedbackUseCase: SendFeedbackUseCase,
        @param:UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    override fun start() {
        if (shouldCheckCompany()) view.showCompany() else view.hideCompany()
    }

    /**
     * True when the build has no fixed company name, so the user must type one.
     */
    fun shouldCheckCompany(): Boolean = BuildConfig.APPLICATION_ID !in BRANDED_BUILDS

    fun sendFeedback(appName: String, companyTitle: String?, email: String?, phoneNumber: String?, text: String) {
        subscriptions += sendFeedbackUseCase
                .execute(SendFeedbackUseCase.Params(appName, companyTitle, email, phoneNumber, text))
                .observeOn(uiScheduler)
                .subscribe({
                    view.feedbackSent()
                }, {
                    Timber.e(it)
                    view.onError(it)
                })
    }

    interface View {
        fun hideCompany()
        fun showCompany()
        fun feedbackSent()
        fun onError(throwable: Throwable)
    }

    private companion object {
        val BRANDED_BUILDS = setOf("ru.marka", "ru.kingdom", "ru.team", "ru.uley", "ru.perchatka")
    }
}
