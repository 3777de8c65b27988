package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

/**
 * A file attached to a post, comment or folder. image and videoPreview hold the size variants
 * and are absent for plain files.
 */
class AttachmentResponse(
        val id: String,
        val name: String,
        val type: String,
        val url: String?,
        val size: Long,
        val image: ImageResponse?,
        @SerializedName("video_preview") val videoPreview: ImageResponse?,
        @SerializedName("provider_type") val providerType: String?,
        @SerializedName("auth_token") val authToken: String?
)
