/*
 * Declares two Retrofit GET endpoints for badges: one fetches a single reward by id, and the other
 * fetches the rewards available to send for a user id. Both fill the {id} path segment and return
 * an RxJava Single that runs the request on subscription.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import ru.brivavia.network.response.rewards.RewardResponse
import ru.brivavia.network.response.rewards.RewardsForSendResponse

interface RewardService {
    @GET("api/v3/badges/by_id/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getReward(
        @Path("id") rewardId: Long
    ): Single<RewardResponse>

    @GET("api/v3/badges/all/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getRewardsForSend(
        @Path("id") userId: Long
    ): Single<RewardsForSendResponse>
}
