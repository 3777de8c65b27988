/*
 * Screen that creates a DataClearPresenter and starts it on creation. When the presenter calls
 * showPopup, it shows a confirmation dialog, and the dialog's positive button calls back into
 * presenter.clear.
 */
package ru.brivavia.clearer

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.base.BaseActivity
import ru.kingdom.R

import timber.log.Timber

class DataClearActivity : BaseActivity(), DataClearPresenter.View {

    private lateinit var presenter: DataClearPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Opened DeeplinksActivity")
        presenter = DataClearPresenter(this)
        presenter.start()
    }

    override fun showPopup() {
        // The dialog is built inside a Completable subscribed on the main thread, so it is always
        // created on the UI thread whichever thread showPopup is called from.
        Completable.fromCallable {
            AlertDialog.Builder(this)
                    .setMessage(R.string.clear_data_clear_text)
                    .setPositiveButton(R.string.clear_data_clear_button){_, _ ->
                        presenter.clear()
                    }
                    .show()
        }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    companion object {

        fun createIntent(context: Context) : Intent{
            return Intent(context, DataClearActivity::class.java)
        }
    }
}
