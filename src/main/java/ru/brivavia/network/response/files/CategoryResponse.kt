package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

/**
 * Category entry read from the category_id and category_title keys with its resources; the title
 * may be null.
 */
class CategoryResponse(@SerializedName("category_id") val id: Long,
                       @SerializedName("category_title") val title: String?,
                       @SerializedName("resources") val resources: List<ResourceResponse>)
