/*
 * Gson reads the settings key into a PushSettings object from the notifications package.
 */
package ru.brivavia.network.response.notifications

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.notifications.PushSettings

class PushSettingsResponse(
        @SerializedName("settings") val settings: PushSettings
) : BaseResponse()
