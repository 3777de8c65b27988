/*
 * Gson model that gathers the currency settings, a list of per-section texts, the banner settings,
 * a shop URL and a code. Its snake_case JSON keys map onto camelCase properties through
 * SerializedName.
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

data class CurrencySettingsObject(
        @SerializedName("currency_settings")
        val currencySettings: CurrencySettings,

        @SerializedName("text_settings")
        val textSettings: List<TextSettings>,

        @SerializedName("banner_settings")
        val bannerSettings: BannerSettings,

        @SerializedName("shop_url")
        val shopUrl: String,

        val code: String
)
