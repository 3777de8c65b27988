/*
 * Gson body with a single boolean flag, sent under the key is_hide.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

data class ChangeYearVisibilityRequest  (
    @SerializedName("is_hide")
    val isHide: Boolean
)
