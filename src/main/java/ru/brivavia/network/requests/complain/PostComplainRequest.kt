/*
 * Request body that pairs a user item id with a complaint reason and comment.
 */
package ru.brivavia.network.requests.complain

data class PostComplainRequest (
    val userItemId : Long,
    val reason     : String,
    val comment    : String
)
