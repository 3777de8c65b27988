/*
 * Document entry whose document_type string comes with three nullable payloads: a folder, a file
 * attachment and a wiki. Which of them are filled depends only on the JSON; nothing here checks
 * that they match the type.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.publications.AttachedWikiesShortResponse
import ru.brivavia.network.response.publications.AttachmentResponse

class DocResponse(@SerializedName("document_type") val documentType: String,
                  @SerializedName("folder") val folder: DocFolderResponse?,
                  @SerializedName("file") val file: AttachmentResponse?,
                  @SerializedName("wiki") val wiki: AttachedWikiesShortResponse?)
