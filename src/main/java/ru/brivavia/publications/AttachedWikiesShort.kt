/*
 * Immutable short record of an attached wiki: ID, name, two URLs and short body text.
 */
package ru.brivavia.publications

data class AttachedWikiesShort (
    val id: Long,
    val name: String,
    val webUrl: String,
    val url: String,
    val bodyShortText: String
)
