/*
 * Loads one reward, or the list of rewards a user can send, from the reward service. Each call
 * goes through RestApi.prepareRequest, is converted by the toModel mappers and subscribes on the
 * io scheduler.
 */
package ru.brivavia.data.rewards

import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.RewardService
import ru.brivavia.rewards.Reward
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.rewards.RewardsDataSource

class RewardRepository(
    private val rxSchedulers: RxSchedulers
) : RewardsDataSource {
    
    private val rewardService: RewardService = RestApi.createService(RewardService::class.java)

    override fun getReward(id: Long): Single<Reward> {
        return RestApi.prepareRequest(rewardService.getReward(id))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getRewardsForSend(myUserId: Long): Single<List<RewardForSend>> {
        // Only the response's badges list is kept, and each badge becomes a RewardForSend.
        return RestApi.prepareRequest(rewardService.getRewardsForSend(myUserId))
            .map { it.badges.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)
    }
}
