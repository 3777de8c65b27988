/*
 * Common base for auth replies: Gson writes these fields directly by reflection, while the private
 * setters stop other Kotlin code from changing them; only nextStep stays publicly writable.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

open class BaseAuthResponse : BaseResponse() {
    @SerializedName("confirmation_hash")
    var confirmationHash: String? = null
        private set
    @SerializedName("get_new_app_token")
    var getNewAppToken: Boolean = false
        private set
    @SerializedName("get_new_app_token_url")
    var getNewAppTokenUrl: String? = null
        private set
    @SerializedName("next_step")
    var nextStep: String? = null
    @SerializedName("url")
    lateinit var url: String
        private set
}
