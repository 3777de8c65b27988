/*
 * Search section of AttachmentResponse items as they come from JSON, plus their count.
 */
package ru.brivavia.network.response.search

import ru.brivavia.network.response.publications.AttachmentResponse

data class RawFileResults(
        val items: List<AttachmentResponse>,
        val count: Int
)
