/*
 * Holds the shared content that ShareActivity fills in from its intent. On start it asks the view
 * to open chat selection, and the activity reads these fields again when building the chat intent.
 */
package ru.brivavia.chat.share

import android.os.Parcelable
import io.reactivex.Scheduler
import ru.brivavia.base.SubscriptionsPresenter

/**
 * Presenter for content sharing
 */
class SharePresenter(private val view: View, private val uiScheduler: Scheduler): SubscriptionsPresenter() {

    var textPlainContent: String? = null
    var imageContent: Parcelable? = null
    var multipleImageContent: ArrayList<Parcelable>? = null
    var videoContent: Parcelable? = null
    var multipleVideoContent: ArrayList<Parcelable>? = null

    override fun start() {
        view.openSelection()
    }

    interface View {
        fun openSelection()
    }
}
