/*
 * Holds one person's record, which Gson fills from snake_case keys. The name, avatar and alias
 * fields may be null, while both ids are required.
 */
package ru.brivavia.users

import com.google.gson.annotations.SerializedName

data class People(val id: Long,
                  @SerializedName("company_id") val companyId: Long,
                  @SerializedName("first_name") val firstName: String?,
                  @SerializedName("last_name") val lastName: String?,
                  @SerializedName("full_name") val fullName: String?,
                  @SerializedName("avatar_url") val avatarUrl: String?,
                  @SerializedName("main_alias") val mainAlias: String?)
