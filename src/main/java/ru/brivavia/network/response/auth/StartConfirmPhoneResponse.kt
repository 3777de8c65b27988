/*
 * Carries the id read from the sms_confirmation_id key, exposed as confirmationId, and extends
 * BaseResponse.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class StartConfirmPhoneResponse(
        @SerializedName("sms_confirmation_id")
        val confirmationId: String
) : BaseResponse()
