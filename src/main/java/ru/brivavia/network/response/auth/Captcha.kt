/*
 * Captcha data: a base64_image string and a confirmation_url, both read from JSON.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

class Captcha(@SerializedName("base64_image") val base64Image: String,
              @SerializedName("confirmation_url") val confirmationUrl: String)
