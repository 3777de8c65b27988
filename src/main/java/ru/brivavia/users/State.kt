/*
 * Holds user data, wallet info and feature names; the first two may be null.
 */
package ru.brivavia.users

data class State(
    val user: UserData?,
    val wallets: WalletsInfo?,
    val features: List<String>
)
