/*
 * Exposes wallet data from the network as Singles. Each method builds the matching CurrencyService
 * call, passes it through RestApi.prepareRequest and unwraps the payload from the response's data
 * field. Each also subscribes on the io scheduler, so a request starts only when a caller
 * subscribes.
 */
package ru.brivavia.data.currency

import io.reactivex.Single
import ru.brivavia.currency.CurrencyDataSource
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.CurrencyService
import ru.brivavia.network.response.currency.CurrencyInstruction
import ru.brivavia.network.response.currency.WalletStateObject
import ru.brivavia.network.response.currency.WalletTransactions

internal class CurrencyRepository(private val rxSchedulers: RxSchedulers) : CurrencyDataSource {

    /**
     * One service instance, created through RestApi, is shared by all three calls.
     */
    private val currencyService: CurrencyService = RestApi.createService(CurrencyService::class.java)

    override fun getWalletState(): Single<WalletStateObject> {
        val result = RestApi.prepareRequest(currencyService.getWalletState())
            .map { response -> response.data }
            .subscribeOn(rxSchedulers.io)

        return result
    }

    /**
     * page and itemsPerPage are handed to the service unchanged, with no checks here.
     */
    override fun getPersonalTransactions(page: Int, itemsPerPage: Int): Single<WalletTransactions> {
        val result = RestApi.prepareRequest(currencyService.getWalletTransactions(page, itemsPerPage))
            .map { response -> response.data }
            .subscribeOn(rxSchedulers.io)

        return result
    }

    override fun getInstruction(): Single<CurrencyInstruction> {
        val result = RestApi.prepareRequest(currencyService.getInstruction())
            .map { response -> response.data }
            .subscribeOn(rxSchedulers.io)
        return result
    }

}
