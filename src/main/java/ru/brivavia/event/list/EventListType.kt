package ru.brivavia.event.list

/**
 * Which list of events a screen shows. It travels between screens as a Serializable extra.
 */
enum class EventListType {
    MY, INVITED, PAST, NEAR, CANCELLED
}
