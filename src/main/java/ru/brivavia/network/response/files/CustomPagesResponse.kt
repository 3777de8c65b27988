/*
 * Base response carrying the custom pages details under the JSON data key.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class CustomPagesResponse(
        @SerializedName("data") val data: CustomPagesDetails
) : BaseResponse()
