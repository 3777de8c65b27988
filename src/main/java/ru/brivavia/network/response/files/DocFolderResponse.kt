/*
 * Folder reference inside a document entry, holding its title and folder_id.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

class DocFolderResponse(@SerializedName("title") val title: String,
                        @SerializedName("folder_id") val folderId: Long)
