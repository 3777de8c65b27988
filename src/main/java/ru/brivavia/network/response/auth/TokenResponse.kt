/*
 * Gson target for a token payload: access token, company title and base URL are declared non-null,
 * while user id and API URL may be null.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

class TokenResponse(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("user_id") val userId: Long?,
        @SerializedName("company_title") val companyTitle: String,
        @SerializedName("base_url") val baseUrl: String,
        @SerializedName("api_url") val apiUrl: String?
)
