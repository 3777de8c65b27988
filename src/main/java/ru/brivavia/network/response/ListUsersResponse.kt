/*
 * Paginated list of users, supplied through the constructor.
 */
package ru.brivavia.network.response

import ru.brivavia.network.response.user.UserResponse

class ListUsersResponse(users: List<UserResponse.User>): PaginatedResponse() {
    val users     : List<UserResponse.User> = users
}
