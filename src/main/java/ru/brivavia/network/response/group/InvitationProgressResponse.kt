/*
 * Wraps one InvitationProgress, stored in data, as a BaseResponse subtype.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse

class InvitationProgressResponse(
        val data: InvitationProgress
) : BaseResponse()
