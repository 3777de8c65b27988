/*
 * Loads the rewards that the user with Params.myUserId can send by handing that id to
 * RewardsDataSource and returning its Single list unchanged.
 */
package ru.brivavia.rewards

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetRewardsForSend(
    val rewardsDataSource: RewardsDataSource
) : SingleUseCase<List<RewardForSend>, GetRewardsForSend.Params>() {

    override fun execute(params: Params): Single<List<RewardForSend>> {
        return rewardsDataSource.getRewardsForSend(params.myUserId)
    }

    class Params(val myUserId: Long)
}
