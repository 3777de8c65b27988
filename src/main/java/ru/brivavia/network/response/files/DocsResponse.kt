package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

/**
 * Base response for a document listing, with the docs, a nullable parent_folder_id kept as a
 * string, and a nullable load_more_url.
 */
class DocsResponse(@SerializedName("parent_folder_id")
                   val parentFolderId: String?,
                   @SerializedName("docs")
                   val docs: List<DocResponse>,
                   @SerializedName("load_more_url")
                   val loadMoreUrl: String?) : BaseResponse()
