/*
 * Use case that returns CurrencyDataSource.getWalletState unchanged; its empty Params class
 * carries no data, so the params argument, null included, is ignored.
 */
package ru.brivavia.currency

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.currency.WalletStateObject

class GetWalletState(private val currencyDataSource: CurrencyDataSource) : SingleUseCase<WalletStateObject, GetWalletState.Params?>() {

    override fun execute(params: Params?): Single<WalletStateObject> =
        currencyDataSource.getWalletState()

    class Params

}
