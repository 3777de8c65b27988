/*
 * Holds a single wallet balance as a Double, compared by value.
 */
package ru.brivavia.users

data class WalletInfo(val balance: Double)
