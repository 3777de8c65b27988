package ru.brivavia.feedback

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class SendFeedbackUseCase(private val feedbackDataSource: FeedbackDataSource) :
    CompletableUseCase<SendFeedbackUseCase.Params>() {

    override fun execute(params: Params): Completable =
        feedbackDataSource.sendFeedback(
            params.appName,
            params.companyTitle,
            params.email,
            params.phoneNumber,
            params.text
        )

    /**
     * Company, email and phone may be null; the form asks for a phone or an email.
     */
    class Params(
        val appName: String,
        val companyTitle: String?,
        val email: String?,
        val phoneNumber: String?,
        val text: String
    )
}
