/*
 * Search section pairing matched posts with a count stored apart from the list.
 */
package ru.brivavia.network.response.search

import ru.brivavia.publications.Post

data class UserItemResults (
    val items: List<Post>,
    val count: Int
)
