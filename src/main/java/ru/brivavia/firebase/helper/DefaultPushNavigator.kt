package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.main.MainActivity

/**
 * For pushes with no target of their own: opens the main screen.
 */
class DefaultPushNavigator : AbstractPushNavigator() {
    override fun processNotification(context: Context, notificationData: MutableMap<String, String>) {
        context.startActivity(MainActivity.createIntent(context))
    }
}
