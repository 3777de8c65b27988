/*
 * Supplies the full country code list that FilterCountryCodes narrows by name.
 */
package ru.brivavia.auth

import io.reactivex.Single

interface CountryCodeDataSource {
    fun getCodes(): Single<List<CountryCode>>
}
