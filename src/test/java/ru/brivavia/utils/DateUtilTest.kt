/*
 * Checks, under the "ru" qualifier, that a timestamp in seconds is shown as the day it falls on in
 * the device's default time zone.
 */
package ru.brivavia.utils

import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class DateUtilTest {

    /**
     * The zone is captured when the test object is built. It is restored after each test so that
     * Moscow doesn't carry over to later tests.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() {
        TimeZone.setDefault(defaultZone)
    }

    @Test
    fun resumeDateIsTheDayOfTheSecondsTimestampInTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        // 2020-03-04T22:30:00Z is already 5 March in Moscow (UTC+3).
        val seconds = 1583361000L

        // The timestamp is in seconds, not milliseconds.
        assertEquals("05.03.2020", DateUtil.getDateStringFromTimestamp(RuntimeEnvironment.getApplication(), seconds))
    }
}
