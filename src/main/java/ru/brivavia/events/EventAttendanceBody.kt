/*
 * Request body for an attendance change: event id plus attend status string.
 */
package ru.brivavia.events

class EventAttendanceBody (val id: Long, val attend: String)
