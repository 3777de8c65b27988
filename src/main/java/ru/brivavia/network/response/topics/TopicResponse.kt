/*
 * Topic record with snake_case property names, where only photo_file_url may be null.
 */
package ru.brivavia.network.response.topics

class TopicResponse(
    val id: Int,
    val label: String,
    val created_at: String,
    val web_url: String,
    val url: String,
    val title: String,
    val photo_file_url: String?
)
