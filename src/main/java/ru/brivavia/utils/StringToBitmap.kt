/*
 * Decodes a base64 PNG string, with or without its data URI prefix, into a Bitmap via
 * BitmapFactory.
 */
package ru.brivavia.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

fun String.toBitmapFromPng(): Bitmap {
    val decodedBytes = Base64.decode(
            this.replace("data:image/png;base64,", ""),
            Base64.DEFAULT
    )
    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
}
