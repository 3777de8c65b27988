/*
 * Narrows the country code list to entries whose name starts with the query, ignoring case.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class FilterCountryCodes(private val dataSource: CountryCodeDataSource) : SingleUseCase<List<CountryCode>, FilterCountryCodes.Params>() {

    override fun execute(params: Params): Single<List<CountryCode>> {
        return dataSource.getCodes().map {
            // For example, query "ge" keeps "Germany" and "Georgia" but drops "Algeria".
            it.filter { it.name.startsWith(params.query, true) }
        }
    }

    class Params(val query: String)
}
