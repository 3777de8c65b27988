/*
 * Base response whose data field holds the full set of email settings.
 */
package ru.brivavia.network.response.settings

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.settings.email.AllEmailSettings

class EmailSettingsResponse(
    val data: AllEmailSettings
) : BaseResponse()
