/*
 * Use case that passes straight through to CurrencyDataSource.getInstruction; it takes no
 * parameters, so callers may pass null.
 */
package ru.brivavia.currency

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.currency.CurrencyInstruction

class GetCurrencyInstruction(private val currencyDataSource: CurrencyDataSource) : SingleUseCase<CurrencyInstruction, Void?>() {

    override fun execute(params: Void?): Single<CurrencyInstruction> =
        currencyDataSource.getInstruction()

}
