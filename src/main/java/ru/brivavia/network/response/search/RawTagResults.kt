/*
 * Tag section of search results, holding TopicResponse items and a separate count.
 */
package ru.brivavia.network.response.search

import ru.brivavia.network.response.topics.TopicResponse

data class RawTagResults(
        val items: List<TopicResponse>,
        val count: Int
)
