/*
 * Lists the sendable rewards, read from the JSON key badges, on top of BaseResponse.
 */
package ru.brivavia.network.response.rewards

import ru.brivavia.network.response.BaseResponse

class RewardsForSendResponse(
    val badges: List<RewardForSendResponse>
) : BaseResponse()
