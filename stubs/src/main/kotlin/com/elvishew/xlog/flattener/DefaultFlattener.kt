// Stand-in for xLog's flatteners (xLog is not served by any registry): one log line as text.
package com.elvishew.xlog.flattener

import android.util.Log

interface Flattener {
    fun flatten(timeMillis: Long, logLevel: Int, tag: String, message: String): CharSequence
}

/**
 * "time|level|tag|message", the level as its short letter (V, D, I, W, E, A).
 */
class DefaultFlattener : Flattener {

    override fun flatten(timeMillis: Long, logLevel: Int, tag: String, message: String): CharSequence =
        "$timeMillis|${levelName(logLevel)}|$tag|$message"

    private fun levelName(level: Int) = when (level) {
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        Log.ASSERT -> "A"
        else -> if (level < Log.VERBOSE) "V-${Log.VERBOSE - level}" else "A+${level - Log.ASSERT}"
    }
}
