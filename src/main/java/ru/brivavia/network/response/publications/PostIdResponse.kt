/*
 * Carries one Long, which Gson reads from the message_id key into publicationId.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse

class PostIdResponse(
        @SerializedName("message_id") val publicationId: Long
) : BaseResponse()
