/*
 * Image layer with an id, an image_url and an active flag that defaults to false.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

class Photolayer (
    val id: String?,
    @SerializedName("image_url") val imageUrl : String?,
    var isActive: Boolean = false
)
