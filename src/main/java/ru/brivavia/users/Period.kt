/*
 * Date range whose start is required and whose end may be null.
 */
package ru.brivavia.users

import java.util.Date

data class Period(
    val start: Date,
    val end: Date?
)
