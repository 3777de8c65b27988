/*
 * Parses an ISO date-time with offset and re-expresses that instant in the offset captured at
 * first use.
 */
package ru.brivavia.utils

import org.threeten.bp.OffsetDateTime

object DateTimeParser {

    private val offset = OffsetDateTime.now().offset

    fun parse(dateTime: String) : OffsetDateTime {
        return OffsetDateTime.parse(dateTime).withOffsetSameInstant(offset)
    }
}
