/*
 * Immutable record of a typed document resource, with optional title, URL, grant type, client
 * secret and code values.
 */
package ru.brivavia.files

data class Resource(
        val id: Long,
        val resourceId: Long?,
        val type: DocumentType,
        val title: String?,
        val url: String?,
        val grantType: String?,
        val clientSecret: String?,
        val code: String?
)
