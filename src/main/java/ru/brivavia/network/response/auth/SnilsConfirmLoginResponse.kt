/*
 * Response whose data key carries a ConfirmLoginResponse, extending BaseResponse like its sibling
 * wrappers.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class SnilsConfirmLoginResponse(val data: ConfirmLoginResponse) : BaseResponse()
