/*
 * The two directions a message can have: incoming or outgoing.
 */
package ru.brivavia.messenger.message

enum class DirectionEnum {
    INCOMING,
    OUTGOING
}
