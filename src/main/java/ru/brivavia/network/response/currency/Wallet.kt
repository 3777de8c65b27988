/*
 * Wallet model holding only an integer balance, read from the JSON key "balance".
 */
package ru.brivavia.network.response.currency

data class Wallet(val balance: Int)
