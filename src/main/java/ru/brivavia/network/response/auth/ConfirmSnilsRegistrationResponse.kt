/*
 * Reply whose data object Gson maps to a ConfirmSnilsRegistration.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class ConfirmSnilsRegistrationResponse(val data: ConfirmSnilsRegistration) : BaseResponse()
