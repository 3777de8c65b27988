/*
 * Wraps a wallet transactions page, read from the JSON data key, in the shared base response.
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class WalletTransactionsResponse : BaseResponse() {
    @SerializedName("data")
    lateinit var data: WalletTransactions
}
