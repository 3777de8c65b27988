/*
 * Converts HTML text to a Spanned, dropping <p> and tabs and turning </p> into line breaks; an
 * empty string gives null.
 */
@file:JvmName("FormatUtilsKt")

package ru.brivavia.utils

import android.text.Html
import android.text.Spanned
import android.text.TextUtils

fun String.fromHtml() : Spanned? {
    return if (TextUtils.isEmpty(this)) null
    else Html.fromHtml(this.replace("<p>|\t".toRegex(), "").replace("</p>", "<br/>"))
}
