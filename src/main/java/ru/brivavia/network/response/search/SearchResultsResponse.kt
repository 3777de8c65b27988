/*
 * Base response that exposes the items field as searchResults, which throws if read before it is
 * assigned.
 */
package ru.brivavia.network.response.search

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class SearchResultsResponse: BaseResponse() {
    @SerializedName("items")
    lateinit var searchResults: RawSearchResults
}
