/*
 * Auth reply with an optional token object and an optional next_step string from the JSON.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class AuthTokenResponse(val token: TokenResponse?, @SerializedName("next_step") val nextStep: String?) : BaseResponse()
