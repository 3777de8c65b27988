/*
 * Reply whose data object may be absent, leaving the App null.
 */
package ru.brivavia.network.response.app

import ru.brivavia.network.response.BaseResponse

class AppResponse(val data: App?) : BaseResponse()
