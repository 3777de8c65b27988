/*
 * Bundles wallet, settings and an optional user into one value.
 */
package ru.brivavia.users

data class WalletsInfo(val wallet: WalletInfo,
                       val settings: Settings,
                       val user: UserInfo?)
