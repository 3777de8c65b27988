/*
 * Hands the query text directly to the data source, adding no logic of its own.
 */
package ru.brivavia.search

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.search.SearchResults

class SearchUseCase(
        private val searchDataSource: SearchDataSource
) : SingleUseCase<SearchResults, String>() {
    override fun execute(params: String): Single<SearchResults> {
        // The string reaches the source unchanged, so an empty query is passed along as is.
        return searchDataSource.search(params)
    }

}
