/*
 * Base type for handlers that turn a push notification's data map into navigation, plus a shared
 * reader for the map's "type" entry.
 */
package ru.brivavia.firebase.helper

import android.content.Context

abstract class AbstractPushNavigator {
    /**
     * @param context context for starting activity
     */
    abstract fun processNotification(context: Context, notificationData: MutableMap<String, String>)

    companion object {
        private const val EXTRA_TYPE = "type"

        fun getGcmMessageType(data: Map<String, String>?): String? {
            return data?.get(EXTRA_TYPE)
        }
    }
}
