/*
 * Holds three optional image strings, preferring large, then thumbX2, then thumb.
 */
package ru.brivavia

data class Image(
        val thumb: String?,
        val thumbX2: String?,
        val large: String?
) {
    val maxAvailable = if (large == null) thumbX2 ?: thumb else large
}
