/*
 * Holds one page of group member users plus loadMoreUrl, which Gson reads from the JSON key
 * load_more_url and which may be null.
 */
package ru.brivavia.network.response.group

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.user.UserResponse

class GroupParticipantsResponse(
        val users: List<UserResponse.User>,
        @SerializedName("load_more_url") val loadMoreUrl: String?
) : BaseResponse()
