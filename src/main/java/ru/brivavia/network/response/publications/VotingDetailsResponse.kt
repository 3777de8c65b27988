/*
 * Gson-mapped response carrying one page of users tied to a voting and an optional URL for loading
 * more.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class VotingDetailsResponse(

        @SerializedName("load_more_url")
        val loadMoreUrl: String?,
        val data: List<PostResponse.ShortUserInfo>
) : BaseResponse()
