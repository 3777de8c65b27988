/*
 * Contract for reward lookups; each call returns an RxJava Single, which emits one value or an
 * error.
 */
package ru.brivavia.rewards

import io.reactivex.Single

interface RewardsDataSource {

    fun getReward(id: Long): Single<Reward>

    fun getRewardsForSend(myUserId: Long): Single<List<RewardForSend>>

}
