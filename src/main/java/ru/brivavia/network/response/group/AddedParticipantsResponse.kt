/*
 * Carries two nullable user lists from a group add: the users added and the users invited.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.user.UserResponse

class AddedParticipantsResponse(
        val added_to_group: List<UserResponse.User>?,
        val invited_to_group: List<UserResponse.User>?
) : BaseResponse()
