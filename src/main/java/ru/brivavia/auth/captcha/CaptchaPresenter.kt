/*
 * Loads a captcha for the given URL, keeps the confirmation URL that comes with the image and
 * checks the typed code against it. A true answer closes the view, false clears the field and
 * fetches a new captcha, and any error goes to the view's error display, all observed on the main
 * thread.
 */
package ru.brivavia.auth.captcha

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.auth.GetCaptcha
import ru.brivavia.auth.ResolveCaptcha
import ru.brivavia.base.SubscriptionsPresenter

import timber.log.Timber

class CaptchaPresenter(val view: View, val getCaptcha: GetCaptcha, val resolveCaptcha: ResolveCaptcha, val url: String) : SubscriptionsPresenter() {

    /**
     * Set only when an image arrives; calling confirm earlier does
     * nothing.
     */
    lateinit var confirmationUrl: String

    override fun start() {
        // Each call adds a subscription to the inherited subscriptions, so every reload adds one
        // more.
        subscriptions += getCaptcha
                .execute(GetCaptcha.Params(url))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    confirmationUrl = it.confirmationUrl
                    view.showImage(it.base64Image)
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    fun confirm(code: String) {
        if (!::confirmationUrl.isInitialized) return
        subscriptions += resolveCaptcha
                .execute(ResolveCaptcha.Params(confirmationUrl, code))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    Timber.i("Boolean: $it")
                    when (it) {
                        true -> view.closeSuccessfully()
                        false -> reload()
                    }
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    fun reload() {
        view.reload()
        // Reset before start so the next confirm no longer uses the URL that came with the
        // rejected image.
        confirmationUrl = ""
        start()
    }

    interface View {
        fun closeSuccessfully()
        fun reload()
        fun showError(text: String?)
        fun showImage(text: String)
    }
}
