/*
 * Converts reward network responses into the Reward and RewardForSend domain models used by
 * RewardRepository. The JvmName sets the class name that Java callers see for these functions.
 */
@file:JvmName("RewardRepositoryKt")

package ru.brivavia.data.rewards

import ru.brivavia.network.response.rewards.RewardForSendResponse
import ru.brivavia.network.response.rewards.RewardResponse
import ru.brivavia.rewards.Reward
import ru.brivavia.rewards.RewardForSend

/**
 * All fields come from the nested badge. The large icon is the one the model keeps.
 */
internal fun RewardResponse.toModel(): Reward {
    return Reward(
        id = badge.id,
        title = badge.title,
        description = badge.description,
        largeIcon = badge.large_icon,
        skills = badge.skills
    )
}

/**
 * Copies each field one to one from the flat response, unlike RewardResponse, whose fields sit
 * under a nested badge.
 */
fun RewardForSendResponse.toModel(): RewardForSend {
    return RewardForSend(
        id = this.id,
        title = this.title,
        description = this.description,
        largeIcon = this.largeIcon,
        skills = this.skills,
        availableAmount = this.availableAmount,
        accrualCurrency = this.accrualCurrency
    )
}
