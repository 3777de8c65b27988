/*
 * Wraps the poll state returned after a vote, reusing the post's poll model.
 */
package ru.brivavia.network.response.publications

import ru.brivavia.network.response.BaseResponse

class UpdateVotedResponse(
    val data: PostResponse.PollDataResponse
) : BaseResponse()
