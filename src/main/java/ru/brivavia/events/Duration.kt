package ru.brivavia.events

/**
 * An event's length as the server splits it; each part is a whole number of its unit.
 */
data class Duration(val days: Int, val hours: Int, val minutes: Int, val seconds: Int)
