/*
 * Maps group visibility kinds to server strings; parse returns null for unknown or null input.
 */
package ru.brivavia.group

enum class GroupType(val value: String) {
    OPEN("Public"),
    HIDDEN("PrivateVisible"),
    HIDDEN_PRIVATE("PrivateHidden");

    companion object {
        fun parse(value: String?): GroupType? = values().find { it.value == value }
    }
}
