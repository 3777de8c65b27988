/*
 * Holds one page of docs, plus a nullable URL that GetDocs passes back to fetch more.
 */
package ru.brivavia.files

data class Docs(
    val parentFolderId: String?,
    val docs: List<Doc>,
    val loadMoreUrl: String?
)
