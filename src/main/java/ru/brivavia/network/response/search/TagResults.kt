/*
 * Search section pairing matched topics with a count stored apart from the list.
 */
package ru.brivavia.network.response.search

import ru.brivavia.topic.Topic

data class TagResults (
    val items: List<Topic>,
    val count: Int
)
