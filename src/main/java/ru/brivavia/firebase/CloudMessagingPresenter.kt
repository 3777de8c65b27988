/*
 * Registers this device's Firebase token for push notifications while a user is logged in, and
 * stores whether that registration succeeded. registerDeviceIfNeed reads the stored registered
 * flag and the login state together, and starts registration only when the device is unregistered
 * and a user is logged in. registerDevice either uses a supplied token or asks Firebase for the
 * current one. registerDeviceWithToken then checks login again, sends the token and records the
 * outcome. Top-level subscriptions go into the inherited subscriptions collection, and errors are
 * logged with Timber.
 */
package ru.brivavia.firebase

import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.notifications.IsDeviceRegisteredForPushNotification
import ru.brivavia.notifications.RegisterDeviceForPushNotification
import ru.brivavia.notifications.SetDeviceRegisteredStatusForPushNotification

import timber.log.Timber

class CloudMessagingPresenter(private val isUserLoggedIn: CheckUserLoggedIn,
                              private val registerDeviceForPushNotification: RegisterDeviceForPushNotification,
                              private val isDeviceRegisteredForPushNotification: IsDeviceRegisteredForPushNotification,
                              private val setDeviceRegisteredStatusForPushNotification: SetDeviceRegisteredStatusForPushNotification)
    : SubscriptionsPresenter() {

    override fun start() {

    }

    fun registerDeviceIfNeed() {
        // zip emits only after both Singles succeed; if either fails, only the error logger runs
        // and no registration starts.
        subscriptions += Single.zip(isDeviceRegisteredForPushNotification.execute(null),
                isUserLoggedIn.execute(null),
                BiFunction { isRegistered: Boolean, myUser: Boolean -> Pair(isRegistered, myUser) })
                .observeOn(Schedulers.io())
                .subscribe({ (isRegistered, userLoggedIn) ->
                    val registerRequired = !isRegistered
                    // Example: registered false and logged in true triggers registration, while
                    // registered true skips it whatever the login state.
                    if (registerRequired && userLoggedIn) {
                        registerDevice()
                    }
                    Timber.i("Register required - $registerRequired");
                    Timber.i("User available - $userLoggedIn");
                }, { e -> Timber.e(e) })
    }

    fun registerDevice(token: String? = null) {
        if (token == null) {
            // Only a success listener is attached, so if Firebase supplies no instance id, no
            // registration is attempted.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
                val deviceToken = instanceIdResult.token
                registerDeviceWithToken(deviceToken)
            }
        } else {
            registerDeviceWithToken(token)
        }
    }

    private fun registerDeviceWithToken(deviceToken: String) {
        Timber.i("Trying to register Firebase token: $deviceToken")
        // Login is checked again because registerDevice can be called directly with a token,
        // bypassing registerDeviceIfNeed.
        subscriptions += isUserLoggedIn.execute(null)
                .observeOn(Schedulers.io())
                .subscribe({ registered ->
                    if (registered) {
                        registerDeviceForPushNotification.execute(deviceToken)
                                .observeOn(Schedulers.io())
                                .subscribe({
                                    Timber.i("Firebase token was registered")
                                    setDeviceRegisteredStatus(true)
                                }, { e ->
                                    Timber.e(e)
                                    // Storing false on failure keeps the device marked as
                                    // unregistered.
                                    setDeviceRegisteredStatus(false)
                                })
                    }
                }, { e -> Timber.e(e) })
    }

    private fun setDeviceRegisteredStatus(isRegistered: Boolean) {
        subscriptions += setDeviceRegisteredStatusForPushNotification.execute(isRegistered)
                .subscribe({}, { e -> Timber.e(e) })
    }
}
