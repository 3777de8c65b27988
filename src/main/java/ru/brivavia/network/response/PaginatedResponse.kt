/*
 * Base for paged responses; hasMore is true only when load_more_url is neither null nor empty.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

open class PaginatedResponse : BaseResponse() {
    @SerializedName("load_more_url")
    var loadMoreUrl: String? = null
        internal set

    val hasMore: Boolean
        get() = !loadMoreUrl.isNullOrEmpty()
}
