package ru.brivavia.data.device.photo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import timber.log.Timber

object PhotoPickerManager {

  var callback: Callback? = null

  private var subscription: Disposable? = null
  /**
   * A BehaviorSubject replays its latest list, so a result set before the subscription takes (it
   * is made on the io thread) is still delivered. subscribe() starts from a fresh subject and
   * disposes the earlier subscription, so a new pick never gets the list of the pick before it.
   */
  private var behaviourSubject: BehaviorSubject<List<File>> = BehaviorSubject.create()

  interface Callback {
    fun onContentPicked(files: List<File>)
    fun onError(throwable: Throwable?)
    fun onCancel()
  }

  fun subscribe() {
    subscription?.dispose()
    behaviourSubject = BehaviorSubject.create()
    subscription = behaviourSubject
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(object : DisposableObserver<List<File>>() {

        override fun onComplete() {
          Timber.d("onCompleted::")
        }

        override fun onError(e: Throwable) {
          Timber.e(e)
          callback?.onError(e)
        }

        // Runs on the main thread and does nothing while no callback is set.
        override fun onNext(files: List<File>) {
          Timber.d("onNext:: $files")
          callback?.onContentPicked(files)
        }
      })
  }

  fun setContentPicked(files: List<File>) {
    behaviourSubject.onNext(files)
  }

  fun setError(exception: Exception) {
    Timber.e("setError:: exception = ${exception.message}")
    // onError terminates the subject, so a fresh one is created and subscribed to keep later
    // results flowing.
    behaviourSubject.onError(exception)

    behaviourSubject = BehaviorSubject.create()
    // The earlier observer ends by itself once it has delivered the error.
    subscription = null
    subscribe()
  }

  fun cancel() {
    subscription?.dispose()
    subscription = null
  }
}
