package ru.brivavia.publications.images

import android.widget.ImageView

/**
 * Puts the image at uri into imageView, showing thumbnail (when given) until it arrives.
 */
interface ImageBinder {

    fun bind(imageView: ImageView, uri: String?, thumbnail: String?)
}
