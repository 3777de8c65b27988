package ru.brivavia.event.participants

/**
 * Which participants of an event are listed: those who will come for sure, or those who may come.
 */
enum class ParticipantsType {
    SURE, NOT_SURE
}
