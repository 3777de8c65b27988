/*
 * Turns Firebase push messages into system notifications and forwards refreshed tokens for device
 * registration. onMessageReceived asks NotificationPresenter whether a user is logged in, then has
 * it load settings and the offline user, which come back through onDataLoaded. onDataLoaded
 * filters by the push setting and by recipient, and may route through the presenter's group check,
 * which calls prepareNotification back. prepareNotification then filters on visibility before
 * sendNotificationWithFetch posts the notification and has the presenter fetch notifications. Both
 * presenters are built in onCreate and stopped in onDestroy, so every callback relies on onCreate
 * having run first.
 */
package ru.brivavia.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.notificationManager

import ru.brivavia.data.notifications.NotificationType
import ru.brivavia.internal.di.Injection
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.splash.SplashActivity
import ru.brivavia.users.User
import ru.kingdom.R

import timber.log.Timber

class CloudMessagingService: FirebaseMessagingService(), NotificationPresenter.View {
    /**
     * Keys looked up in the message data map; NOTIFICATION_CHANNEL serves as both the channel id
     * and its user-visible name.
     */
    companion object {
        private val EXTRA_GROUP_ID = "group_id" //необходим для проверки статуса группы
        private val EXTRA_RECIPIENT_ID = "recipient_id"
        private val EXTRA_TEXT = "text"
        private val EXTRA_TYPE = "type"
        private val EXTRA_IS_VISIBLE = "visible"
        private val NOTIFICATION_CHANNEL = "ru.brivavia.firebase.default"
        /**
         * When present, its value is parsed as an Int and used as the notification id, so a later
         * push with the same id replaces the earlier notification.
         */
        private val NOTIFICATION_ID = "notification_id"
    }

    /**
     * Assigned in onCreate; onNewToken, onMessageReceived and onDestroy all use them, so they are
     * valid only after onCreate.
     */
    private lateinit var notificationPresenter: NotificationPresenter
    private lateinit var cloudMessagingPresenter: CloudMessagingPresenter

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before anything is posted, because on API 26+ a notification for
        // an unknown channel is not shown.
        createNotificationsChannel()

        notificationPresenter = NotificationPresenter(this,
                Injection.provideCheckUserLoggedIn(applicationContext),
                Injection.provideGetAllSettingsUseCase(applicationContext),
                Injection.provideGetMyOfflineUser(applicationContext),
                Injection.provideFetchNotifications(applicationContext),
                Injection.provideCurBlockGroupNotificationStatus(applicationContext),
                Injection.provideGetSavedMessengerPushes(applicationContext),
                Injection.provideSaveMessengerPushes(applicationContext),
                Injection.rxSchedulers,
                Injection.uiScheduler)

        // Used here only by onNewToken, to register each new token.
        cloudMessagingPresenter = CloudMessagingPresenter(
                Injection.provideCheckUserLoggedIn(applicationContext),
                Injection.provideRegisterDeviceForPushNotification(applicationContext),
                Injection.provideIsDeviceRegisteredForPushNotification(applicationContext),
                Injection.provideSetDeviceRegisteredStatusForPushNotification(applicationContext))
        Timber.i("Loading CloudMessaging")
    }

    private fun createNotificationsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+
            val name = NOTIFICATION_CHANNEL
            val description = "Notifications channel."
            // High importance allows heads-up display; public lockscreen visibility shows the full
            // content on the lock screen.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(NOTIFICATION_CHANNEL, name, importance)
            channel.description = description
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Timber.i("Firebase deleted messages")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("Refreshed token: $token")
        cloudMessagingPresenter.registerDevice(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Timber.i("Received message")
        Timber.d("From: " + remoteMessage?.from + " " + remoteMessage?.notification.toString())

        // This blocks the messaging thread on the login check; messages that arrive while logged
        // out are dropped without a notification.
        if (notificationPresenter.isUserLoggedIn()) {
            notificationPresenter.loadNotificationData(remoteMessage)
        }
    }

    private fun areNotificationsForChatBlocked(settings: AllSettings, chatId: Long): Boolean {
        return if (settings.blockedChatsForNotifications.indexOf(chatId.toString()) != -1) true else false
    }

    /**
     * Called synchronously from NotificationPresenter.loadNotificationData inside its try block,
     * so exceptions thrown here, such as a non-numeric recipient id in toLong, are logged there.
     * Nothing happens when push is disabled.
     */
    override fun onDataLoaded(settings: AllSettings, myUser: User, remoteMessage: RemoteMessage?) {
        Timber.d("isPushEnabled = " + settings.isPushEnabled)
        if (settings.isPushEnabled) {
            val data = remoteMessage?.data
            Timber.i("Data: $data")
            // A message without a data map is shown only if it has a notification payload, and
            // then with null text.
            if (data == null) {
                if (remoteMessage?.notification != null) {
                    sendNotificationWithFetch(data, settings)
                }
                return
            }

            // A push addressed to another account is dropped: recipient "42" with my id 7 returns
            // here.
            if (data.containsKey(EXTRA_RECIPIENT_ID)) {
                val recipientId = data.getValue(EXTRA_RECIPIENT_ID)
                if (recipientId.toLong() != myUser.id) {
                    return
                }
            }

            // Private-message pushes increase the stored counter before the visibility and group
            // checks, so the count grows even when no notification is shown.
            if (data.containsKey(EXTRA_TYPE)) {
                val typeString = data.getValue(EXTRA_TYPE)
                val type = NotificationType.fromString(typeString)
                if (type == NotificationType.GOTO_PRIVATEMESSAGE) {
                    notificationPresenter.increaseSavedMessengerPushes()
                }
            }

            for ((key, value) in data) {
                Timber.d("data.key = $key   data.value = $value")
            }

            // With a group id, the presenter either calls prepareNotification back or only fetches
            // notifications, depending on the group's state.
            if (data.containsKey(EXTRA_GROUP_ID)) {
                val groupIdValue = data.getValue(EXTRA_GROUP_ID)
                val groupId = groupIdValue.toLong()
                notificationPresenter.checkGroupId(groupId, data, settings)
            } else {
                prepareNotification(data, settings)
            }
        }
    }

    override fun prepareNotification(data: MutableMap<String, String>, settings: AllSettings) {
        // String.toBoolean is true only for "true", ignoring case. So a missing key gives null and
        // the notification is shown, while any other value, such as "false" or "0", suppresses it.
        val isMessageVisible = data[EXTRA_IS_VISIBLE]?.toBoolean()
        if (isMessageVisible != false) {
            sendNotificationWithFetch(data, settings)
        }
    }

    private fun sendNotificationWithFetch(data: MutableMap<String, String>?, settings: AllSettings) {
        // getValue throws NoSuchElementException when a data map lacks "text"; with null data the
        // message is simply null.
        val messageText = data?.getValue(EXTRA_TEXT)
        sendNotification(messageText, data, settings)
        // The fetch runs synchronously after posting, and its errors are only logged.
        notificationPresenter.fetchNotifications()
    }

    private fun sendNotification(message: String?, notificationData: MutableMap<String, String>?, settings: AllSettings) {
        Timber.d("message: $message" + ",  settings: $settings")
        // CLEAR_TOP removes the activities above an existing SplashActivity instead of stacking a
        // new one on them.
        val intent = SplashActivity.createNotificationIntent(this, notificationData)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        //только последний запрос обрабатывается, чтобы пришло два разных запросы и не перетерлись
        //используем uniq id
        val pendingIntent = PendingIntent.getActivity(this, SystemClock.elapsedRealtime().toInt(), intent, PendingIntent.FLAG_ONE_SHOT)

        // The channel id is passed only on API 26+, where channels exist.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
        else NotificationCompat.Builder(this)

        notificationBuilder.setSmallIcon(R.drawable.ic_mail)
        notificationBuilder.setLargeIcon((ContextCompat.getDrawable(applicationContext, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
        notificationBuilder.setContentTitle(getString(R.string.app_name))
        notificationBuilder.setContentText(message)
        // BigTextStyle lets long message text expand instead of being cut to one line.
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)

        // Bitmask of enabled effects: with sound and LED on, DEFAULT_SOUND (1) or DEFAULT_LIGHTS
        // (4) gives 5.
        var defaults = 0
        if (settings.isSoundEnabled) defaults = defaults or Notification.DEFAULT_SOUND
        if (settings.isVibrationEnabled) defaults = defaults or Notification.DEFAULT_VIBRATE
        if (settings.isLEDEnabled) defaults = defaults or Notification.DEFAULT_LIGHTS

        // When all three are off, setDefaults is not called at all.
        if (defaults != 0) {
            notificationBuilder.setDefaults(defaults)
        }

        // Without a payload id, the fallback is the current millis mod 10000, in the range 0 to
        // 9999; for example, 1700000012345 gives 2345. Equal ids replace one another.
        val notificationId = notificationData?.get(NOTIFICATION_ID)?.toInt() ?: (System.currentTimeMillis() % 10000).toInt()

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onDestroy() {
        // Presenters are stopped before the service itself is torn down.
        notificationPresenter.stop()
        cloudMessagingPresenter.stop()
        super.onDestroy()
    }
}
