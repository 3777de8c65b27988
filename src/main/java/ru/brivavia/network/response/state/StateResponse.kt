/*
 * Base response whose data field holds a single user state object.
 */
package ru.brivavia.network.response.state

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.users.State

class StateResponse(
    val data: State
) : BaseResponse()
