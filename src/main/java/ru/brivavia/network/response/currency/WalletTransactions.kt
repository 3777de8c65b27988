/*
 * Gson-mapped page of wallet transactions, with paging counters read from snake_case JSON keys
 * alongside that page's transaction items.
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

data class WalletTransactions(@SerializedName("current_page") val currentPage: Int,
                              @SerializedName("total_pages") val totalPages: Int,
                              @SerializedName("remain_pages") val remainPages: Int,
                              val items: List<Transaction>)
