/*
 * A page of posts read from the "messages" key, plus an optional URL for the next page.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class PostsResponse(
    @SerializedName("messages") val posts: List<PostResponse>,
    @SerializedName("load_more_url") val loadMoreUrl: String?
) : BaseResponse()
