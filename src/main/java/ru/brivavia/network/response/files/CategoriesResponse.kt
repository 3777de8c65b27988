/*
 * Base response that maps the JSON links array onto a list of CategoryResponse entries.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class CategoriesResponse(@SerializedName("links")
                         val categories: List<CategoryResponse>) : BaseResponse()
