/*
 * Value pairing a numeric id with text; equality compares both fields.
 */
package ru.brivavia.users

data class TagSkill(
    val id: Long,
    val text: String
)
