package ru.brivavia.network.response.files

import ru.brivavia.network.response.BaseResponse

/**
 * Base response whose url field Gson fills from the JSON url key.
 */
class TempLinkResponse : BaseResponse() {
    lateinit var url: String
}
