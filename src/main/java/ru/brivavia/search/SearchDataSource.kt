/*
 * Declares the search source, where one text query yields one deferred SearchResults value.
 */
package ru.brivavia.search

import io.reactivex.Single
import ru.brivavia.network.response.search.SearchResults

interface SearchDataSource {
    fun search(text: String): Single<SearchResults>
}
