/*
 * Routes the user from the splash screen to the next screen, starting with a one-second timer that
 * leads into the login check. A logged-in user first has any pending push handled; otherwise the
 * user state is downloaded, with the token renewed first when isCherkisovo is true, and the main
 * screen opens whether or not those steps fail. A user who is not logged in is sent to email,
 * companion, SNILS or plain login, depending on app settings and on whether the messenger is
 * installed. A separate entry point, handleIntentWithData, logs in with companion data passed in
 * from outside. Every Rx subscription is added to the inherited subscriptions container.
 */
package ru.brivavia.splash

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.threeten.bp.LocalDateTime
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.auth.LoginByCompanion
import ru.brivavia.auth.RenewToken
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.firebase.helper.AbstractPushNavigator
import ru.brivavia.firebase.helper.PushNavigatorFactory
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.notifications.Notification
import ru.brivavia.notifications.ReadNotification
import ru.brivavia.users.DownloadState
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class SplashPresenter(
    private val view: SplashPresenter.View,
    private val usersDataSource: UsersDataSource,
    private val authDataSource: AuthDataSource,
    private val notificationData: Map<String, String>?,
    private val readNotification: ReadNotification,
    private val checkUserLoggedIn: CheckUserLoggedIn,
    private val downloadState: DownloadState,
    private val checkIfMessengerInstalled: CheckIsMessengerInstalled,
    private val loginByCompanion: LoginByCompanion,
    private val renewToken: RenewToken,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    companion object {
        private const val SPLASH_DELAY = 1L
    }

    override fun start() {
        // The timer result is moved to the main thread before the login check runs.
        subscriptions += Observable.timer(SPLASH_DELAY, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { checkIfUserLoggedIn() }
    }

    private fun checkIfUserLoggedIn() {
        subscriptions += checkUserLoggedIn.execute(null)
            .observeOn(uiScheduler)
            .subscribe({ isUserLogged ->
                when (isUserLogged) {
                    true -> {
                        // When a push type is found, processedPush returns true and neither the
                        // token renewal nor the state download runs on this path.
                        val isPushProcessed = processedPush()
                        if (!isPushProcessed)
                            when (MainApp.isCherkisovo()) {
                                true -> goToTokenUpdate()
                                false -> goToNext()
                            }
                    }
                    false -> userIsNotLoggedHandler()
                }
            }, { Timber.e(it) })
    }

    private fun userIsNotLoggedHandler() {
        when (MainApp.shouldOpenEmailLogin()) {
            true -> view.goToEmailLogin()
            false -> checkIfMessengerInstalled()
        }
    }

    /**
     * subscribeOn(Schedulers.io()) makes the check run on the IO scheduler even though it comes
     * after observeOn; results are still delivered on uiScheduler.
     */
    private fun checkIfMessengerInstalled() {
        subscriptions += checkIfMessengerInstalled.execute(null)
            .observeOn(uiScheduler)
            .subscribeOn(Schedulers.io())
            .subscribe({
                when (it) {
                    true -> view.goToCompanionLogin()
                    false -> if (MainApp.isCherkisovo()) view.goToSnilsLogin() else view.goToLogin()
                }
            }, { Timber.e(it) })
    }

    /**
     * Logs in with the companion parameters, then loads the user by id and saves them before
     * opening the main screen. An error at either stage is only logged, so the view stays where it
     * is.
     */
    fun handleIntentWithData(json: String, token: String, baseUrl: String, apiUrl: String?) {
        Timber.i("User: $json, url: $baseUrl, api: $apiUrl")

        val user = User.fromJson(json)
        subscriptions += loginByCompanion.execute(LoginByCompanion.Params(baseUrl, apiUrl, user, token))
            .subscribe({
                // This inner request starts only after the companion login completes, and it is
                // tracked in the same subscriptions container.
                subscriptions += usersDataSource.getUser(user.id)
                    .observeOn(uiScheduler)
                    .subscribe({
                        authDataSource.saveUser(it)
                        view.goToMain()
                    }, { Timber.e(it) })
            }, { Timber.e(it) })
    }

    fun handleIntentWithoutData() {
        view.goToLogin()
    }

    private fun goToTokenUpdate() {
        // andThen starts the state download only after the renewal completes, so a renewal error
        // skips the download and goes straight to the error handler, which still opens the main
        // screen.
        subscriptions += renewToken.execute(null)
            .andThen(downloadState.execute(null))
            .observeOn(uiScheduler)
            .subscribe({ view.goToMain() }, {
                Timber.e(it)
                view.goToMain()
            })
    }

    private fun goToNext() {
        subscriptions += downloadState.execute(null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.goToMain() }, {
                // единственный случай - ошибка получения состояния
                Timber.e(it)
                view.goToMain()
            })
    }

    /**
     * Returns true right away once a message type is found. Navigation happens later, in
     * doAfterTerminate, which runs after marking the notification read either succeeds or fails,
     * so the notification opens in both cases.
     */
    private fun processedPush(): Boolean {
        val type = AbstractPushNavigator.getGcmMessageType(notificationData)
        Timber.d("processedPush:: type = $type")
        return if (type != null) {
            val navigator = PushNavigatorFactory.create(type)
            subscriptions += readNotification.execute(ReadNotification.Params(convertNotificationDataToNotification()))
                .observeOn(uiScheduler)
                .doAfterTerminate {
                    view.goToProcessNotification(navigator, notificationData!!)
                }
                .subscribe({}, { Timber.e(it) })
            return true
        } else false
    }

    private fun convertNotificationDataToNotification(): Notification {
        // The notification_id and text keys are required: getValue throws if either is missing,
        // and toLong throws if an id is not numeric. The url and recipient_id keys are optional,
        // the time is set to now, and the read flag starts as false.
        val data = notificationData!!
        return Notification(
            data.getValue("notification_id").toLong(),
            LocalDateTime.now(),
            false,
            data.getValue("text"),
            data["url"],
            null,
            AbstractPushNavigator.getGcmMessageType(notificationData)!!,
            data["recipient_id"]?.toLong()
        )
    }

    interface View {
        fun goToOnboarding()
        fun goToLogin()
        fun goToEmailLogin()
        fun goToMain()
        fun goToProcessNotification(navigator: AbstractPushNavigator, notificationData: Map<String, String>)
        fun goToCompanionLogin()
        fun goToSnilsLogin()
    }

}
