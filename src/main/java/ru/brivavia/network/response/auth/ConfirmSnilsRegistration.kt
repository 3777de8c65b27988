/*
 * Auth-shaped payload carrying a hash and the object read from password_settings.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

class ConfirmSnilsRegistration(val hash: String,
                               @SerializedName("password_settings") val passwordSettings: PasswordSettings) : BaseAuthResponse()
