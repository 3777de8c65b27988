/*
 * Logs uncaught exceptions through Timber at info level as one string of message, stack trace,
 * cause and localized message, with a null part printed as "null".
 */
package ru.brivavia.utils

import android.util.Log
import timber.log.Timber

class CustomExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread?, e: Throwable) {
        Timber.i(format(e))
    }

    fun format(e: Throwable): String {
        val stackTrace = Log.getStackTraceString(e)
        val message = e.message
        val cause = e.cause
        val localizedMessage = e.localizedMessage

        return "!!!Custom ERROR!!!: \n" + message + "\n" + stackTrace +
                "\n" + cause + "\n" + localizedMessage
    }
}
