/*
 * Wraps a single GroupsResponse.Group, reusing the nested model from the list response for one
 * group.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse

class GroupResponse(
        val group: GroupsResponse.Group
) : BaseResponse()
