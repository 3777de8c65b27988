/*
 * Timber tree that prints every entry to logcat as DebugTree does. It also forwards entries other
 * than DEBUG to a remote log endpoint through LogsDataSource.
 */
package ru.brivavia.utils

import android.util.Log
import java.util.Date
import ru.brivavia.logs.LogsDataSource
import timber.log.Timber

class ServerLoggingTree(private val logsDataSource: LogsDataSource) : Timber.DebugTree() {

    companion object {
        const val LOG_HOST = "192.168.1.168"
        const val LOG_PATH = "api/v1/logs.send"
        const val LOG_PORT = 8443

        const val LOG_URL = "http://$LOG_HOST:$LOG_PORT/$LOG_PATH"
    }

    var lastRequestTime: Long = System.currentTimeMillis()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority != Log.DEBUG) {
            val currentTimeMillis = System.currentTimeMillis()
            // Throttle: an entry is sent only if more than 100 ms have passed since the last send.
            // For example, a warning 50 ms after a sent one is printed but not sent, and so is
            // anything logged in the first 100 ms after construction.
            if (currentTimeMillis - lastRequestTime > 100) {
                lastRequestTime = currentTimeMillis
                // Send failures are ignored. An entry without a tag is sent with an empty one.
                logsDataSource.sendLog(priority, tag.orEmpty(), message, Date(), LOG_URL).subscribe({ }, {})
            }
        }
        super.log(priority, tag, message, t)
    }

}
