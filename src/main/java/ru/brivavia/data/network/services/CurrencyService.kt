/*
 * Declares three authenticated GETs under the apigateway mobile wallet paths, each returning an
 * RxJava Single. Transactions are paged by the page and itemsPerPage query values. Both are
 * non-null Ints, so every call sends both, and nothing here checks their range.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

import ru.brivavia.network.response.currency.CurrencyInstructionResponse
import ru.brivavia.network.response.currency.WalletStateResponse
import ru.brivavia.network.response.currency.WalletTransactionsResponse

interface CurrencyService {

    @GET("apigateway/api/mobile/wallets/state")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getWalletState(): Single<WalletStateResponse>

    @GET("apigateway/api/mobile/wallets/transactions/personal")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getWalletTransactions(@Query("page")page : Int, @Query("itemsPerPage")itemsPerPage : Int): Single<WalletTransactionsResponse>

    @GET("apigateway/api/mobile/wallets/settings/text_settings/instruction_mobile")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getInstruction(): Single<CurrencyInstructionResponse>

}
