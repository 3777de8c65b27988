/*
 * Gson model that carries only whether the user is an admin, taken from the JSON key "is_admin".
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

data class User(@SerializedName("is_admin") val isAdmin: Boolean)
