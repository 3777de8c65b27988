/*
 * Sends user feedback to the server: the message is extended with app name, version name and code,
 * device model, Android release and email, then sent with the contact fields through
 * FeedbackService via RestApi.prepareRequest, subscribed on the io scheduler.
 */
package ru.brivavia.data.feedback

import android.content.Context
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import io.reactivex.Completable

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.FeedbackService
import ru.brivavia.feedback.FeedbackDataSource

/**
 * Для отправки обратной связи.
 *
 * @param context App context.
 * @param rxSchedulers RxSchedulers.
 */
class FeedbackRepository(private val context: Context, private val rxSchedulers: RxSchedulers) : FeedbackDataSource {
    private val feedbackService = RestApi.createService(FeedbackService::class.java)

    override fun sendFeedback(
        appName: String,
        companyTitle: String?,
        email: String?,
        phoneNumber: String?,
        text: String
    ): Completable {
        // Runs on the caller's thread as soon as sendFeedback is called, before any subscription;
        // flags 0 asks only for basic package info.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val wholeFeedbackText = "$text" +
                "\n\n${appName} для Android" +
                "\nВерсия приложения: ${packageInfo.versionName}" +
                "\nКод версии: ${PackageInfoCompat.getLongVersionCode(packageInfo)}" +
                "\nУстройство: ${Build.MANUFACTURER} ${Build.MODEL}" +
                "\nВерсия Android: ${Build.VERSION.RELEASE}" +
                "\nEmail: ${email}"

        // fromSingle drops the response value, so callers see only success or error.
        return Completable.fromSingle(
            RestApi
                .prepareRequest(
                    feedbackService.sendFeedback(appName, companyTitle, email, phoneNumber, wholeFeedbackText)
                )
                .subscribeOn(rxSchedulers.io)
        )
    }
}
