/*
 * Response whose JSON data field is read into a FileAlias.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

import ru.brivavia.aliases.FileAlias

class FileAliasResponse : BaseResponse() {
    @SerializedName("data")
    lateinit var fileInfo: FileAlias

}
