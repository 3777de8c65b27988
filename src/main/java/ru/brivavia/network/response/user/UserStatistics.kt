/*
 * Plain holder for a user's follower, following, group and message totals.
 */
package ru.brivavia.network.response.user

class UserStatistics(
    val followers: Long,
    val following: Long,
    val groups: Long,
    val messages: Long
)
