/*
 * Plays a remote URI through the view with an Authorization header built from a passed token or
 * the network settings. start is overridden to do nothing.
 */
package ru.brivavia.publications.media

import android.net.Uri

import io.reactivex.Scheduler

import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.utils.rx.UiThread

class ExternalButWithUrlMediaPlayerPresenter(view: View,
                                             @UiThread uiScheduler: Scheduler,
                                             private val settings: NetworkSettings,
                                             private val token: String?,
                                             private val uri: Uri) : MediaPlayerPresenter(view, null, uiScheduler, null, null, null, token) {

    private val view: View = view
    private val uiScheduler: Scheduler = uiScheduler

    override fun start() {
        // do nothing
    }

    override fun generateVideo() {
        view.showLoading()

        // With no token passed, the header uses the auth token, or the limited token if that is
        // null, in OAuth form. Otherwise the passed token is sent in Bearer form.
        if (token.isNullOrEmpty()) {
            val header = settings.authToken ?: settings.limitedToken
            view.showHeadersOrdinary(hashMapOf("Authorization" to "OAuth $header"), uri)
        } else if (token.isNotEmpty()) {
            val res = HashMap<String, String>()
            res["Authorization"] = "Bearer=$token"
            view.showHeadersOrdinary(res, uri)
        }
    }
}
