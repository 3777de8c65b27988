/*
 * Immutable reward record returned by RewardsDataSource.getReward; every field is non-null.
 */
package ru.brivavia.rewards

data class Reward(
    val id: Long,
    val title: String,
    val description: String,
    val largeIcon: String,
    val skills: String
)
