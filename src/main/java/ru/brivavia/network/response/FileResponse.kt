/*
 * Response carrying file metadata under fileInfo: id, title, extension and size.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

class FileResponse : BaseResponse() {
    @SerializedName("fileInfo")
    lateinit var fileInfo: FileInfoResponse

    class FileInfoResponse(
        val id: String,
        val title: String,
        val extension: String,
        val size: Long
    )
}
