/*
 * Search section that pairs document items with a count, which is stored apart from the list.
 */
package ru.brivavia.network.response.search

import ru.brivavia.files.Doc

data class DocResults(
    val items: List<Doc>,
    val count: Int
)
