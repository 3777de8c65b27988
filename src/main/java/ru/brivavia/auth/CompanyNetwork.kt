/*
 * One entry of the company list that the gateway returns for a phone number.
 */
package ru.brivavia.auth

data class CompanyNetwork(
    val title: String,
    val hostWithSubHost: String
)
