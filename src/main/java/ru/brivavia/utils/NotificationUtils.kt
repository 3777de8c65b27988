/*
 * Posts chat message notifications through the system NotificationManager and removes them again.
 * Each notification is keyed by its chat id, so a later sendMessage or sendMessageWithAction for
 * the same chat replaces that chat's earlier notification, and deleteNotifications with that id
 * clears it. deleteAllNotifications cancels every notification this app has shown.
 */
package ru.brivavia.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Date
import ru.kingdom.R

object NotificationUtils {

    /**
     * Channel id handed to the builder on API 26 and up, where the system groups notifications by
     * channel.
     */
    private const val NOTIFICATION_CHANNEL = "ru.brivavia.messenger.default"
    private const val NOTIFICATION_ID = "notification_id"

    private fun generateNotificationId() = (Date().time % 10000).toInt()

    fun sendMessage(chatId: Long,
                    message: String?,
                    defaultSoundUri: Uri?,
                    pendingIntent: PendingIntent?,
                    icon: Int,
                    context: Context): Int {
        // toInt keeps the low 32 bits of the chat id, so chat 42 gives id 42. The same chat always
        // maps to the same id, and a new message therefore replaces its previous notification.
        val notificationId = chatId.toInt()

        // From API 26 the builder must carry a channel id, while older versions use the
        // constructor without a channel.
        val mBuilder = if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            NotificationCompat.Builder(context)
        }
        // Below API 26 there are no channels, so importance is set through the priority of each
        // notification instead.
        if (Build.VERSION.SDK_INT < 26) {
            @Suppress("DEPRECATION")
            mBuilder.priority = NotificationCompat.PRIORITY_HIGH
        }

        // Auto-cancel dismisses the notification when it is tapped. The content text is the
        // collapsed one-line form, and BigTextStyle shows a long message in full when the
        // notification is expanded.
        mBuilder.setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.brivavia_blue))
            .setContentTitle(context.getString(R.string.app_name))
            .setAutoCancel(true)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, mBuilder.build())
        return notificationId
    }

    /**
     * Builds the same notification as sendMessage, but the pending intent goes on an action button
     * with the given icon and text instead of on a tap of the body, and the id is not returned.
     */
    fun sendMessageWithAction(chatId: Long,
                              message: String?,
                              defaultSoundUri: Uri?,
                              pendingIntent: PendingIntent?,
                              icon: Int,
                              context: Context,
                              actionIcon: Int,
                              actionText: String?) {
        val notificationId = chatId.toInt()

        val mBuilder = if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            NotificationCompat.Builder(context)
        }
        if (Build.VERSION.SDK_INT < 26) {
            @Suppress("DEPRECATION")
            mBuilder.priority = NotificationCompat.PRIORITY_HIGH
        }

        mBuilder.setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.brivavia_blue))
            .setContentTitle(context.getString(R.string.app_name))
            .setAutoCancel(true)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSound(defaultSoundUri)
            .addAction(actionIcon, actionText, pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, mBuilder.build())
    }

    /**
     * Uses the same toInt conversion as posting, so passing a chat id removes that chat's
     * notification.
     */
    fun deleteNotifications(context: Context, chainId: Long) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(chainId.toInt())
    }

    fun deleteAllNotifications(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

}
