/*
 * Turns an optional birth date into a day, full month name and year string in the app's default
 * locale, passing null through.
 */
package ru.brivavia.user

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import ru.brivavia.utils.LocaleProvider

class BirthdayFormatter {
    fun formatBirthday(birthdayDate: LocalDate?): String? {
        return birthdayDate?.format(FORMAT_PATTERN)
    }

    private companion object {
        /**
         * Built once in the companion and reused by every call.
         */
        val FORMAT_PATTERN: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMMM yyyy", LocaleProvider.DEFAULT_LOCALE)
    }
}
