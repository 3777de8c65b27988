/*
 * Runs a text search against the search service and converts each category of raw results (users,
 * user items, groups, tags, wikis and files) into the SearchResults model.
 */
package ru.brivavia.data.search

import io.reactivex.Single
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.SearchService
import ru.brivavia.network.response.search.SearchResults
import ru.brivavia.search.SearchDataSource

class SearchRepository : SearchDataSource {
    private val searchService: SearchService = RestApi.createService(SearchService::class.java)
    
    /**
     * The second service argument is always null here. The response wrapper is unwrapped to its
     * searchResults before each category is converted.
     */
    override fun search(text: String): Single<SearchResults> = 
        RestApi.prepareRequest(searchService.getSearchResults(text, null))
            .map { it.searchResults }
            .map { rawResults ->
                SearchResults(
                    users = rawResults.users.toModel(),
                    userItems = rawResults.userItems.toModel(),
                    groups = rawResults.groups.toModel(),
                    tags = rawResults.tags.toModel(),
                    wikies = rawResults.wikies.toModel(),
                    files = rawResults.files.toModel()
                )
            }
}
