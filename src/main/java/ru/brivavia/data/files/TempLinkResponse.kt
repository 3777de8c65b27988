/*
 * Holds a temporary link URL, which is lateinit, so reading it before it is set throws.
 */
package ru.brivavia.data.files

import ru.brivavia.network.response.BaseResponse

class TempLinkResponse : BaseResponse() {

    lateinit var url: String

}
