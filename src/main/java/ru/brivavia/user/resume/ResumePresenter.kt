/*
 * Loads a user's full profile and fetches that user's CV for a ResumePresenter.View. getProfile
 * stores the loaded user in bigUser and hands it to the view; download uses those stored names to
 * build a PDF file name, Base64-decodes the fetched content into the app cache and passes the file
 * URI back. Both flows call showLoading first and end in showContent or showError.
 */
package ru.brivavia.user.resume

import android.net.Uri
import android.util.Base64

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.io.FileOutputStream

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.BigUser
import ru.brivavia.users.DownloadCV
import ru.brivavia.users.GetBigUser

import timber.log.Timber

class ResumePresenter(
    private val view: View,
    val userId: Long, // id пользователя, анкета которого просматривается
    private val authDataSource: AuthDataSource,
    private val getBigUser: GetBigUser,
    private val downloadCV: DownloadCV,
    private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Null until getProfile succeeds; a download before that names the file "CV null null.pdf".
     */
    var bigUser: BigUser? = null
    /**
     * Read once at construction; the activity compares it with userId to show the edit action.
     */
    var myUserId = authDataSource.myUserId()

    override fun start() {
        getProfile()
    }

    fun download() {
        view.showLoading()

        subscriptions += downloadCV.execute(DownloadCV.Params(userId))
            .flatMap {
                Single.fromCallable {
                    // Slashes in either name become underscores, e.g. first name "A/B" gives "CV
                    // A_B ...".
                    val filename = "CV ${bigUser?.firstName} ${bigUser?.lastName}.pdf"
                        .replace('/', '_')
                        .replace('\\', '_')
                    val cacheDir = MainApp.instance.cacheDir
                    val downloadsPath = File(cacheDir, filename)
                    // A name that still resolves outside the cache directory throws, which lands
                    // in the error callback below.
                    if (downloadsPath.canonicalFile.parentFile != cacheDir.canonicalFile) {
                        throw IllegalArgumentException("Invalid file name: $filename")
                    }

                    // Flag 0 is Base64.DEFAULT decoding of the fetched string.
                    val pdfAsBytes: ByteArray = Base64.decode(it, 0)
                    // Opened without append, so an earlier file of the same name is overwritten.
                    FileOutputStream(downloadsPath, false).use {
                        it.write(pdfAsBytes)
                        it.flush()
                    }

                    Uri.fromFile(downloadsPath)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Results arrive on AndroidSchedulers.mainThread(), not on uiScheduler as in
                // getProfile.
                view.showContent()
                view.openDownloadedAttachment(it)
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    fun getProfile() {
        view.showLoading()

        // showContent runs in doOnSuccess, before bigUser is stored and the view is filled.
        subscriptions += getBigUser.execute(GetBigUser.Params(userId))
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe({
                bigUser = it
                view.onMyUserLoaded(it)
            }, {
                view.showError(it.message)
            })
    }

    interface View {
        fun showLoading()
        fun showContent()
        fun showError(message: String?)

        fun openDownloadedAttachment(uri: Uri)

        fun onMyUserLoaded(user: BigUser)
    }

}
