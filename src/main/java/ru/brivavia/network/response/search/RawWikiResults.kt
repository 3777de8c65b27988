/*
 * Wiki section of search results, holding AttachedWikiesShortResponse items and a separate count.
 */
package ru.brivavia.network.response.search

import ru.brivavia.network.response.publications.AttachedWikiesShortResponse

data class RawWikiResults(
        val items: List<AttachedWikiesShortResponse>,
        val count: Int
)
