/*
 * Contract for sending one feedback message, reported as an RxJava Completable that completes or
 * fails.
 */
package ru.brivavia.feedback

import io.reactivex.Completable

interface FeedbackDataSource {

    fun sendFeedback(
            appName: String,
            companyTitle: String?,
            email: String?,
            phoneNumber: String?,
            text: String
    ): Completable
}
