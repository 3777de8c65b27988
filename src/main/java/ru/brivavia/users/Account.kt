package ru.brivavia.users

/**
 * One social account of a profile: type is an AccountType name, value what the user entered.
 */
data class Account(
    val type: String,
    val value: String
)
