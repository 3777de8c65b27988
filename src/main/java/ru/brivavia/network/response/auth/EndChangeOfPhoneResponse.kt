/*
 * Reply holding only a User; unlike its neighbours it does not extend BaseResponse.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.users.User

class EndChangeOfPhoneResponse(val user: User)
