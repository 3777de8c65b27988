/*
 * Converts ISO-8601 timestamps with an offset into local date-times in the device's default zone.
 */
package ru.brivavia.data.network

import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

class DateTimeParser {

    val zoneId: ZoneId = ZoneId.systemDefault()

    val toLocalDate: (String) -> LocalDateTime = { value: String ->
        OffsetDateTime.parse(value).atZoneSameInstant(zoneId).toLocalDateTime()
    }
}
