/*
 * Plays a local URI: start does nothing, and generateVideo shows loading, then hands the URI to
 * the view without any headers.
 */
package ru.brivavia.publications.media

import android.net.Uri

import io.reactivex.Scheduler

import ru.brivavia.utils.rx.UiThread

class LocalMediaPlayerPresenter(view: View,
                                @UiThread uiScheduler: Scheduler,
                                private val uri: Uri) : MediaPlayerPresenter(view, null, uiScheduler, null, null, null, null) {

    private val view: View = view
    private val uiScheduler: Scheduler = uiScheduler

    override fun start() {
        // do nothing
    }

    override fun generateVideo() {
        view.showLoading()
        view.showNoHeadersOrdinary(uri)
    }
}
