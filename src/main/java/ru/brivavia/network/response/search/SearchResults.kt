/*
 * Groups the sections of one search result, with wikies and files both typed as DocResults and
 * user_items read into userItems.
 */
package ru.brivavia.network.response.search

import com.google.gson.annotations.SerializedName

data class SearchResults (
    val users: UserResults,
    @SerializedName("user_items")
    val userItems: UserItemResults,
    val groups: GroupResults,
    val tags: TagResults,
    val wikies: DocResults,
    val files: DocResults
)
