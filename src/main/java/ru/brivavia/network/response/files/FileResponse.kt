/*
 * Base response holding file metadata from the file_info key; reading fileInfo before Gson sets it
 * throws UninitializedPropertyAccessException.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class FileResponse : BaseResponse() {
    @SerializedName("file_info")
    lateinit var fileInfo: FileInfoResponse

    class FileInfoResponse(
            val id: String,
            val title: String,
            val extension: String,
            val size: Long
    )
}
