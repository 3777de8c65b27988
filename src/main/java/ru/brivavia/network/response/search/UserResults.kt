/*
 * Search section pairing matched users with a count stored apart from the list.
 */
package ru.brivavia.network.response.search

import ru.brivavia.users.User

data class UserResults (
    val items: List<User>,
    val count: Int
)
