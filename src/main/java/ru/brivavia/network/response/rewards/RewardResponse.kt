/*
 * Wraps one reward, read from the JSON key badge, on top of BaseResponse.
 */
package ru.brivavia.network.response.rewards

import ru.brivavia.network.response.BaseResponse

class RewardResponse(
    val badge: Reward
) : BaseResponse()
