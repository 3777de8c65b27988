/*
 * Carries a list of Long values under the data key and extends BaseResponse.
 */
package ru.brivavia.network.response.chat

import ru.brivavia.network.response.BaseResponse

class UnreadChatsResponse(
    val data: List<Long>
) : BaseResponse()
