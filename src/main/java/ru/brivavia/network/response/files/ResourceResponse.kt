package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

//TODO добавить обработку разных типов ресурсов, c учетом того, что при отличии не будет нужных полей инициализируемых

class ResourceResponse(@SerializedName("id")
                       val id: Long,
                       @SerializedName("resource_id")
                       val resourceId: Long?,
                       @SerializedName("type")
                       val type: String,
                       @SerializedName("title")
                       val title: String?,
                       @SerializedName("url")
                       val url: String?,
                       @SerializedName("grant_type")
                       val grantType: String?,
                       @SerializedName("client_secret")
                       val clientSecret: String?,
                       @SerializedName("code")
                       val code: String?)
