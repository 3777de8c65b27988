package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.MainApp
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity

/**
 * Parsing push notification data object as a private message, when the chat lives in the companion
 * messenger app: opens that app, or the messenger tab when it is not installed.
 */
class MessagePushNavigator : AbstractPushNavigator() {
    override fun processNotification(context: Context, notificationData: MutableMap<String, String>) {
        val messengerPackage = MessengerRepository.getMessengerPackage(
                MainApp.instance,
                Injection.provideNetworkSettings(context)
        )
        if (!ContextUtils.openApp(context, messengerPackage)) {
            context.startActivity(MainActivity.createIntentWithOpenMessage(context))
        }
    }
}
