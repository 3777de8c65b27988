package ru.brivavia.utils

import android.text.Spanned
import ru.brivavia.base.extensions.fromHtmlCompat

object StringUtils {

    /**
     * The same as String.fromHtmlCompat from base/extensions; a null text gives an empty Spanned.
     */
    fun fromHtmlCompat(html: String?): Spanned = (html ?: "").fromHtmlCompat()

}
