/*
 * Search section of matching users as UserResponse.User items, with a separate count.
 */
package ru.brivavia.network.response.search

import ru.brivavia.network.response.user.UserResponse

data class RawUserResults(
        val items: List<UserResponse.User>,
        val count: Int
)
