/*
 * Reads the log directory off the main thread, turns each file into an Attachment and hands the
 * newest ten to the view on the main thread. Sorting ascending by lastModified before takeLast is
 * what makes the kept entries the newest. The subscription is held in subscriptions, and errors
 * are only logged.
 */
package ru.brivavia.debug

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.FileHandlingUtils
import timber.log.Timber

class DebugPresenter(val view: View) : SubscriptionsPresenter() {
    override fun start() {
        scanFiles()
    }

    private fun scanFiles() {
        subscriptions.plusAssign(Single.fromCallable {
            var files = MainApp.logsDir.listFiles().sortedBy { it.lastModified() }.map { file ->
                val path = file.path
                val size = file.length()

                val type = FileHandlingUtils.getMimeTypeFromLocal(path)
                val name = file.name

                Timber.i("Path: $path, name: $name, mime: $type")
                // The path fills both the first and fourth fields, and the last four fields are
                // null.
                Attachment(path, name, type, path, size, null, null, null, null)
            }

            // Keeps the last ten entries in modification time order. With 15 files, the ten
            // newest remain.
            files = files.takeLast(10)
            files
        }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ files ->
            view.setLastFiles(ArrayList(files))
        }, { error ->
            Timber.e(error)
        })
        )
    }

    interface View {

        fun setLastFiles(files: ArrayList<Attachment>)

    }
}
