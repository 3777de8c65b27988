/*
 * Search section of matching posts as PostResponse items, with a separate count.
 */
package ru.brivavia.network.response.search

import ru.brivavia.network.response.publications.PostResponse

data class RawUserItemResults(
        val items: List<PostResponse>,
        val count: Int
)
