package ru.brivavia.network.response

open class PaginatedResponse : BaseResponse() {
    var loadMoreUrl: String? = null
        internal set

    /**
     * False for both a null and an empty loadMoreUrl.
     */
    val hasMore: Boolean
        get() = !loadMoreUrl.isNullOrEmpty()
}
