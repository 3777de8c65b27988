/*
 * Loads one Reward by passing Params.rewardId straight to the RewardsDataSource and returning its
 * Single unchanged.
 */
package ru.brivavia.rewards

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetRewardUseCase(
    val rewardsDataSource: RewardsDataSource
) : SingleUseCase<Reward, GetRewardUseCase.Params>() {

    override fun execute(params: Params): Single<Reward> {
        return rewardsDataSource.getReward(params.rewardId)
    }

    class Params(val rewardId: Long)
}
