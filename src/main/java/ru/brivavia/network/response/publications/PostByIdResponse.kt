/*
 * Gson reads the post from the message key into a PostResponse.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse

class PostByIdResponse(
        @SerializedName("message") val post: PostResponse
) : BaseResponse()
