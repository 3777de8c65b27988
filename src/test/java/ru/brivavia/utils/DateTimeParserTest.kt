/*
 * Checks that a server time is moved into the device's current offset while the instant it names
 * stays the same.
 */
package ru.brivavia.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
class DateTimeParserTest {

    @Test
    fun serverTimeKeepsItsInstantInTheDeviceOffset() {
        val parsed = DateTimeParser.parse("2020-05-01T12:00:00+05:00")

        assertEquals(OffsetDateTime.now().offset, parsed.offset)
        // 12:00 at +05:00 is the same instant as 07:00 UTC.
        assertEquals(OffsetDateTime.parse("2020-05-01T07:00:00Z").toInstant(), parsed.toInstant())
    }
}
