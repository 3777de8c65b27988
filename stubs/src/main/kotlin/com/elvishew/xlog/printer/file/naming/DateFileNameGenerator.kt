// Stand-in for xLog's file naming (xLog is not served by any registry).
package com.elvishew.xlog.printer.file.naming

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

interface FileNameGenerator {
    fun generateFileName(logLevel: Int, timestamp: Long): String
}

/**
 * One file a day, named by its date, e.g. "2024-03-01".
 */
class DateFileNameGenerator : FileNameGenerator {

    override fun generateFileName(logLevel: Int, timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))
}
