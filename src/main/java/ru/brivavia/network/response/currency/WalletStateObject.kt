/*
 * Bundles the wallet, the currency settings and the user into one payload. Its property names
 * match the JSON keys directly.
 */
package ru.brivavia.network.response.currency

data class WalletStateObject(val wallet: Wallet,
                             val settings: CurrencySettingsObject,
                             val user: User)
