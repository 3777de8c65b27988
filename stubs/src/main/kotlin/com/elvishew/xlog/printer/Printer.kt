// Stand-in for xLog's printer interface (xLog is not served by any registry).
package com.elvishew.xlog.printer

interface Printer {
    fun println(logLevel: Int, tag: String, msg: String)
}
