/*
 * Holds settings that Gson decodes from snake_case keys. The currency settings are required, while
 * the text, banner and shop URL values may be null.
 */
package ru.brivavia.users

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.currency.BannerSettings

data class Settings(@SerializedName("currency_settings")
                    val currencySettings: CurrencySettings,
                    @SerializedName("text_settings")
                    val textSettings: String?,
                    @SerializedName("banner_settings")
                    val bannerSettings: BannerSettings?,
                    @SerializedName("shop_url")
                    val shopUrl: String?)
