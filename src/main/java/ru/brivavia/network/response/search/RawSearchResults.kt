/*
 * Top-level search response made of six sections, each holding a list and a count. Post matches
 * come from the JSON key user_items.
 */
package ru.brivavia.network.response.search

import com.google.gson.annotations.SerializedName

data class RawSearchResults(
        val users: RawUserResults,
        @SerializedName("user_items")
        val userItems: RawUserItemResults,
        val groups: RawGroupResults,
        val tags: RawTagResults,
        val wikies: RawWikiResults,
        val files: RawFileResults
)
