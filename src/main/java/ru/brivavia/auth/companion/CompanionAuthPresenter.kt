/*
 * Drives the companion authorization screen from stored network settings. With no auth token it
 * ends the screen with no data; otherwise it fetches the current user on the io scheduler and
 * shows the name and avatar on the UI scheduler. finishWithToken later hands back the token, the
 * URLs and the cached user through the View.
 */
package ru.brivavia.auth.companion

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import ru.brivavia.Image
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.users.GetMyUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class CompanionAuthPresenter(
        val view: View,
        val settings: NetworkSettings,
        val getMyUser: GetMyUser,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    override fun start() {
        checkForNullToken()
        // The token is checked again here because checkForNullToken only asks the view to finish
        // and does not end start.
        if (settings.authToken != null) {
            loadCurrentUser()
        }
    }

    private fun checkForNullToken() {
        if (settings.authToken == null) {
            finishWithNoLogin()
        }
    }

    private fun loadCurrentUser() {
        // The subscription is kept in the inherited subscriptions, and any error goes to
        // processError.
        val subscription = getMyUser.execute(null)
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ user ->
                    currentUser = user
                    view.setName(user.fullName)
                    view.showAvatar(user.avatar)
                }, { error -> processError(error) })
        subscriptions.add(subscription)
    }


    fun finishWithToken() {
        // If the user has not loaded yet, currentUser is null and the json argument becomes the
        // string "null". A null authToken or baseUrl throws here.
        view.finishWithData(currentUser.toString(), settings.authToken!!, settings.baseUrl!!, settings.apiUrl)
    }


    private fun finishWithNoLogin() {
        view.finishWithoutData()
    }


    fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }

    //region Companions
    companion object {
        /**
         * This field lives in the companion object, so it is shared by every presenter instance
         * and keeps the last loaded user.
         */
        var currentUser: User? = null
    }

//endregion


    //region View api
    interface View {

        fun showError(messageRes: Int)

        fun showError(message: String?)

        fun showAvatar(image: Image?)

        fun setName(name: String)

        fun finishWithData(json: String, token: String, baseUrl: String, apiUrl: String?)

        fun finishWithoutData()
    }

//endregion
}
