package ru.brivavia.event.my

/**
 * The tab of the user's own events: the ones still ahead or the ones gone by.
 */
enum class EventPastFutureType {
    FUTURE, PAST
}
