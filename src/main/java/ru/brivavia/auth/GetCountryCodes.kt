/*
 * Emits the country code list from its data source. It takes no parameters, so callers pass null.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetCountryCodes(private val dataSource: CountryCodeDataSource)
    : SingleUseCase<List<CountryCode>, Void?>() {

    override fun execute(params: Void?): Single<List<CountryCode>> = dataSource.getCodes()
}
