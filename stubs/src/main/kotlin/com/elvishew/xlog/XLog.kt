// Stand-in for the xLog library, which no registry serves: XLog hands each log line at or above
// its level to its printers.
package com.elvishew.xlog

import com.elvishew.xlog.printer.Printer

object XLog {

    @Volatile
    private var level = Int.MIN_VALUE

    @Volatile
    private var printers: List<Printer> = emptyList()

    @JvmStatic
    fun init(logLevel: Int, vararg printers: Printer) {
        level = logLevel
        this.printers = printers.toList()
    }

    /**
     * logLevel is an android.util.Log priority; the line goes out with no tag.
     */
    @JvmStatic
    fun log(logLevel: Int, msg: String) {
        if (logLevel < level) return
        for (printer in printers) printer.println(logLevel, "", msg)
    }
}
