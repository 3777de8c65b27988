package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.main.MainActivity

/**
 * Parsing push notification data object as an external link: opens "url" in a browser
 */
class UrlPushNavigator : AbstractPushNavigator() {
    override fun processNotification(context: Context, notificationData: MutableMap<String, String>) {
        // Without a url, or with no app to open it, the main screen opens instead.
        val url = notificationData[ARG_URL]
        if (url == null || !ContextUtils.showBrowserLink(context, url)) {
            context.startActivity(MainActivity.createIntent(context))
        }
    }

    companion object {
        private const val ARG_URL = "url"
    }
}
