/*
 * Gson-mapped reply that reads the "user_stats" object into UserStatistics and extends
 * BaseResponse.
 */
package ru.brivavia.network.response.user

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse

class UserStatisticsResponse(
    @SerializedName("user_stats") val userStatistics: UserStatistics
): BaseResponse()
