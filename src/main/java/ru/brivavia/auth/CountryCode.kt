package ru.brivavia.auth

/**
 * One entry of the bundled country list: the dialling prefix (e.g. "+7") and the country name.
 * Read by Gson from raw/countries_codes.
 */
data class CountryCode(
    val code: String,
    val name: String
)
