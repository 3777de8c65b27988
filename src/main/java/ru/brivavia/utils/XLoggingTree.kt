/*
 * Timber tree that logs each entry to logcat via DebugTree and to XLog as "tag: text". When a
 * throwable is present, the text is the throwable's message, stack trace and cause in place of the
 * logged message.
 */
package ru.brivavia.utils

import android.util.Log
import com.elvishew.xlog.XLog
import timber.log.Timber

class XLoggingTree : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, message, t)
        XLog.log(priority, getMessage(tag, message, t))
    }

    private fun getMessage(tag: String?, message: String, e: Throwable?): String {
        var m = message
        e?.apply {
            m = "!!!ERROR!!! \n${e.message}\n${Log.getStackTraceString(e)}\n${e.cause}\n$localizedMessage"
        }
        return "$tag: $m"
    }

}
