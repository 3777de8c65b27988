/*
 * Supplies the app's display locale, limited to Russian, German or English, and formats offset
 * date-times as day, month and time, adding the year only when it differs from the current one.
 * Formatters and the reference now are built once when the object loads, so they keep the locale
 * and year of that moment, while DEFAULT_LOCALE is recomputed on each read.
 */
package ru.brivavia.utils

import android.os.Build
import java.util.Locale
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.temporal.ChronoField
import ru.brivavia.MainApp

object LocaleProvider {

    // Current app locale if it is Russian or German, English otherwise
    val DEFAULT_LOCALE: Locale
        get() {
            val currentLocale = if (Build.VERSION.SDK_INT >= 24) {
                MainApp.instance.resources.configuration.locales[0]
            } else {
                MainApp.instance.resources.configuration.locale
            }
            return when {
                currentLocale.language == Locale("ru").language -> currentLocale
                currentLocale.language == Locale("de").language -> currentLocale
                else -> Locale("en")
            }
        }

    /**
     * The keys are Long because DateTimeFormatterBuilder.appendText maps MONTH_OF_YEAR values
     * given as Long; German output uses these short names instead of the locale's own.
     */
    val monthMapDe = HashMap<Long, String>().apply {
        put(1, "Jan")
        put(2, "Feb")
        put(3, "M\u00e4rz")
        put(4, "Apr")
        put(5, "Mai")
        put(6, "Juni")
        put(7, "Juli")
        put(8, "Aug")
        put(9, "Sep")
        put(10, "Okt")
        put(11, "Nov")
        put(12, "Dez")
    }

    private val now = LocalDateTime.now()
    private val fullDateFormatter =
        DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", DEFAULT_LOCALE)
    private val dateFormatter =
        DateTimeFormatter.ofPattern("d MMMM HH:mm", DEFAULT_LOCALE)
    /**
     * German patterns put a dot after the day and take no locale, relying on monthMapDe for the
     * month text.
     */
    private val fullDateFormatterDe = DateTimeFormatterBuilder()
        .appendPattern("d. ")
        .appendText(ChronoField.MONTH_OF_YEAR, monthMapDe)
        .appendPattern(" yyyy")
        .appendPattern(", HH:mm")
        .toFormatter()
    private val dateFormatterDe = DateTimeFormatterBuilder()
        .appendPattern("d. ")
        .appendText(ChronoField.MONTH_OF_YEAR, monthMapDe)
        .appendPattern(", HH:mm")
        .toFormatter()

    fun getFormattedDate(dateTime: OffsetDateTime): String {
        // German gets its own formatters, while Russian and English share the locale-based ones.
        return if (DEFAULT_LOCALE.language == Locale("de").language) {
            if (dateTime.year == now.year) {
                dateTime.format(dateFormatterDe)
            } else {
                dateTime.format(fullDateFormatterDe)
            }
        } else {
            if (dateTime.year == now.year) {
                dateTime.format(dateFormatter)
            } else {
                dateTime.format(fullDateFormatter)
            }
        }
    }
}
