/*
 * Loads data for the more screen when started: it fetches the current user on an io thread, saves
 * it through the auth data source and gives it to the view, then looks up the marathon app and
 * keeps its code and url. Both streams join subscriptions, deliver on the UI scheduler, and only
 * log errors.
 */
package ru.brivavia.main.more

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import ru.brivavia.app.GetAppByAliasUseCase
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.GetMyUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class MorePresenter(
    val view: View,
    private val getMyUser: GetMyUser,
    private val getAppByAliasLink: GetAppByAliasUseCase,
    private val authDataSource: AuthDataSource,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {
    /**
     * Stays null until the marathon app loads; set together with code.
     */
    var url: String? = null
    var code: String? = null
    var selfUserId: Long = 0

    companion object {
        const val MARATHON = "marathon"
    }

    override fun start() {
        getMyProfile()
        selfUserId = authDataSource.myUserId()
        getAppLink()
    }

    private fun getMyProfile() {
        subscriptions += getMyUser.execute(null)
            .subscribeOn(Schedulers.io())
            .map {
                // Saving is a side effect inside map; the same user is passed on unchanged to the
                // view.
                authDataSource.saveUser(it)
                it
            }
            .observeOn(uiScheduler)
            .subscribe(view::onMyUserLoaded) {
                Timber.e(it)
            }
    }


    private fun getAppLink() {
        subscriptions += getAppByAliasLink.execute(GetAppByAliasUseCase.Params(MARATHON))
            .observeOn(uiScheduler)
            .subscribe({ app ->
                if (app != null) {
                    code = app.code
                    url = app.url
                    view.showApp("Марафон")
                }
            }, {
                Timber.e(it)
            })
    }


    interface View {
        fun showProgress()
        fun hideProgress()
        fun showError(message: String)
        fun onMyUserLoaded(user: User)
        fun showApp(text: String)
    }
}
