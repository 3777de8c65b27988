/*
 * Response with an optional load_more_url string, null by default.
 */
package ru.brivavia.network.response

open class PagedResponse : BaseResponse() {
    var load_more_url: String? = null
}
