/*
 * A Timber tree that prints nothing itself: it passes INFO and ERROR messages not already among
 * DeviceLogsManager's recent entries into that list and the log file, and drops all other
 * priorities.
 */
package ru.brivavia.utils

import android.util.Log
import ru.brivavia.logs.LogsDataSource
import timber.log.Timber

class FileLoggingTree(
        private val logsDataSource: LogsDataSource
) : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.INFO || priority == Log.ERROR) {
            if (!DeviceLogsManager.isMessageInList(message)) {
                DeviceLogsManager.addToList(message)
            }
        }
    }
}
