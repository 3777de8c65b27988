package ru.brivavia.currency

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.currency.WalletTransactions

class GetPersonalTransactions(private val currencyDataSource: CurrencyDataSource) : SingleUseCase<WalletTransactions, GetPersonalTransactions.Params?>() {

    /**
     * Params must not be null, or the !! throws NullPointerException before any request is made;
     * its page and itemsPerPage go to getPersonalTransactions as named arguments.
     */
    override fun execute(params: Params?): Single<WalletTransactions> =
        currencyDataSource.getPersonalTransactions(

            page = params!!.page,
            itemsPerPage = params.itemsPerPage

        )

    class Params(val page: Int, val itemsPerPage: Int)
}
