/*
 * Turns a bitmap into a file off the main thread and reports the result to a view.
 * createFileFromBitmap runs BitmapUtils on the io scheduler and delivers the result on
 * uiScheduler. It dismisses the loading dialog once the work ends and passes a non-null file to
 * the view. The disposable joins the inherited subscriptions.
 */
package ru.brivavia.fullscreenimage

import android.content.Context
import android.graphics.Bitmap

import io.reactivex.Scheduler
import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.base.utils.BitmapUtils
import ru.brivavia.data.RxSchedulers
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class FullscreenPresenter(private val view: View, @UiThread private val uiScheduler: Scheduler, @UiThread private val rxSchedulers: RxSchedulers) : SubscriptionsPresenter() {

    override fun start() {
    }

    internal fun createFileFromBitmap(context: Context, image: Bitmap) {
        // doAfterTerminate fires after both success and error, so the dialog is dismissed either
        // way. A null file is dropped without a callback, and errors are only logged.
        subscriptions.add(Single.fromCallable { BitmapUtils.createFileFromBitmap(context, image) }
                .subscribeOn(rxSchedulers.io).observeOn(uiScheduler)
                .doAfterTerminate { view.dismissLoadingDialog() }
                .subscribe({ if (it != null) view.onFileFromBitmapCreated(it) }, { Timber.e(it) }))
    }

    interface View {
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun onFileFromBitmapCreated(file: File)
    }
}
