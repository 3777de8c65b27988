package ru.brivavia.utils

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object DateUtil {

    /**
     * The timestamp is in seconds. Gives the date alone, in the short form of the context's locale
     * and the device's time zone, e.g. "05.03.2020" in Russian.
     */
    fun getDateStringFromTimestamp(context: Context, timestamp: Long): String =
            DateFormat.getDateFormat(context).format(Date(timestamp * 1000))

}
