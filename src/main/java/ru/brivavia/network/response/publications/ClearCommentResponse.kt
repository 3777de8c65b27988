/*
 * Gson reads the JSON data key into comment, a single non-null string.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse

class ClearCommentResponse(
        @SerializedName("data") val comment: String
) : BaseResponse()
