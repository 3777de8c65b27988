/*
 * Declares the currency data operations: wallet state, one page of personal transactions chosen by
 * page number and page size, and the currency instruction, each delivered as an RxJava Single.
 */
package ru.brivavia.currency

import io.reactivex.Single

import ru.brivavia.network.response.currency.CurrencyInstruction
import ru.brivavia.network.response.currency.WalletStateObject
import ru.brivavia.network.response.currency.WalletTransactions

interface CurrencyDataSource {

    fun getWalletState(): Single<WalletStateObject>

    fun getPersonalTransactions(page: Int, itemsPerPage: Int): Single<WalletTransactions>

    fun getInstruction() : Single<CurrencyInstruction>

}
