/*
 * Request body for a complaint about a user, identified by user id.
 */
package ru.brivavia.network.requests.complain

data class UserComplainRequest(
    val userId: Long,
    val reason: String,
    val comment: String
)
