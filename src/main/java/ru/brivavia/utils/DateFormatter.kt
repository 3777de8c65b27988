/*
 * Turns a timestamp into a short label relative to the current local time, choosing by year first
 * and then by day of year; labels come from string and plural resources of the given Context.
 */
package ru.brivavia.utils

import android.content.Context
import java.util.Locale
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import ru.kingdom.R

class DateFormatter(private val context: Context) {
    /**
     * Formatters take the locale once, when the instance is built.
     */
    private val fullYearFormat = DateTimeFormatter.ofPattern("dd'.'MM'.'yyyy", LocaleProvider.DEFAULT_LOCALE)
    private val monthFormat = DateTimeFormatter.ofPattern("dd MMMM", LocaleProvider.DEFAULT_LOCALE)
    private val monthFormatDe = DateTimeFormatter.ofPattern("d. MMMM", LocaleProvider.DEFAULT_LOCALE)

    fun format(date: LocalDateTime) : String {
        val now = LocalDateTime.now()

        return when {
            date.year != now.year -> date.format(fullYearFormat)
            date.dayOfYear == now.dayOfYear -> {
                val deltaHour = now.hour - date.hour
                // Different hours still go by elapsed minutes: 10:55 to 11:05 gives 10 minutes
                // ago, and 09:30 to 11:10 gives 100 minutes, so 1 hour ago.
                if(deltaHour != 0){
                    val deltaMins = ChronoUnit.MINUTES.between(date, now)
                    if(deltaMins < 60){
                        val mins = deltaMins.toInt()
                        context.resources.getQuantityString(R.plurals.date_time_minutes_ago, mins, mins)
                    }else {
                        val hours = (deltaMins / 60).toInt()
                        context.resources.getQuantityString(R.plurals.date_time_hours_ago, hours, hours)
                    }
                } else {
                    // Same hour: 14:02 to 14:05 differs by 3 and shows now, while 14:10 to 14:40
                    // shows 30 minutes ago.
                    val deltaMin = now.minute - date.minute
                    if(deltaMin <= 4)
                        context.getString(R.string.date_time_now)
                    else
                        context.resources.getQuantityString(R.plurals.date_time_minutes_ago, deltaMin, deltaMin)
                }
            }
            date.dayOfYear == now.dayOfYear - 1 -> context.getString(R.string.date_time_yesterday)
            date.dayOfYear == now.dayOfYear - 2 -> context.getString(R.string.date_time_before_yesterday)
            else -> {
                // German puts a dot after the day number.
                if(LocaleProvider.DEFAULT_LOCALE.language == Locale("de").language){
                    date.format(monthFormatDe)
                }else{
                    date.format(monthFormat)
                }
            }
        }
    }
}
