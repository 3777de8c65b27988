/*
 * Wraps Android compatibility calls for colors, drawables, phone-number formatting and HTML
 * parsing, so callers get one call that works on every API level. The HTML helper is the only one
 * that branches on the platform version itself.
 */
@file:JvmName("CompatUtils")

package ru.brivavia.base.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.text.Html
import android.text.Spanned

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import java.util.Locale

fun Context.compatColor(@ColorRes colorId: Int) = ContextCompat.getColor(this, colorId)

fun <T : Drawable> Context.compatDrawable(@DrawableRes drawableId: Int) = ContextCompat.getDrawable(this, drawableId) as T

fun String.formatAsPhoneNumber() = PhoneNumberUtils.formatNumber(this, Locale.getDefault().country)

fun String.fromHtmlCompat(flags: Int? = null): Spanned {
    // Plain newlines would collapse into spaces when parsed as HTML, so they become line breaks
    // first.
    val textWithNewLines = this.replace("\n", "<br />")
    return when {
        // API 24 added the overload that takes flags. Null flags mean FROM_HTML_MODE_LEGACY, and
        // older devices ignore flags entirely.
        Build.VERSION.SDK_INT >= 24 -> {
            when {
                flags == null -> Html.fromHtml(textWithNewLines, Html.FROM_HTML_MODE_LEGACY)
                else -> Html.fromHtml(textWithNewLines, flags)
            }
        }
        else -> Html.fromHtml(textWithNewLines)
    }
}
