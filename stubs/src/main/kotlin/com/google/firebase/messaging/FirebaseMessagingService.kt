// Stand-in for Firebase messaging, which needs Google's servers: the service base class that the
// system calls when a push arrives, and the message it hands over.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * A push arrives as the system delivers it: by a call to onMessageReceived, onDeletedMessages or
 * onNewToken on the running service.
 */
abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    open fun onDeletedMessages() {}

    open fun onNewToken(token: String) {}
}

class RemoteMessage(
    val data: MutableMap<String, String> = mutableMapOf(),
    val from: String? = null,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?) {
        override fun toString() = "Notification(title=$title, body=$body)"
    }
}
