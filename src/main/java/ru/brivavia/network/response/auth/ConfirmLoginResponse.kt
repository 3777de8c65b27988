/*
 * Auth reply that adds the confirm_id string to the shared auth fields.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

class ConfirmLoginResponse(@SerializedName("confirm_id") val confirmId: String) : BaseAuthResponse()
