/*
 * Plain holder for one topic's fields; only the photo URL may be null.
 */
package ru.brivavia.topic

class Topic(
    val id: Int,
    val label: String,
    val createdAt: String,
    val webUrl: String,
    val url: String,
    val title: String,
    val photoFileUrl: String?
)
