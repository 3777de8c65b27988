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
   * A BehaviorSubject replays its latest list to a new subscriber, so a result set before
   * subscribe is still delivered.
   */
  private var behaviourSubject: BehaviorSubject<List<File>> = BehaviorSubject.create()

  interface Callback {
    fun onContentPicked(files: List<File>)
    fun onError(throwable: Throwable?)
    fun onCancel()
  }

  fun subscribe() {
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
    subscribe()
  }

  fun cancel() {
    subscription?.dispose()
    subscription = null
  }
}
