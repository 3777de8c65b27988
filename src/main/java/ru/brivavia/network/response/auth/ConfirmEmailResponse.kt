package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

/**
 * Reads confirmation_hash into a non-null constructor property named hash.
 */
class ConfirmEmailResponse(@SerializedName("confirmation_hash") val hash: String) : BaseAuthResponse()
