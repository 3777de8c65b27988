/*
 * Loads image URLs into an ImageView through ImageLoader's token-and-thumbnail loading, using the
 * collage placeholder.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.widget.ImageView

import ru.brivavia.data.network.ImageLoader

class ImageWithTokenBinder(context: Context) : ImageBinder {
    /**
     * Built once per binder and shared by every bind call.
     */
    val placeholder: LayerDrawable = CollagePlaceholderCreator.create(context)
    override fun bind(imageView: ImageView, uri: String?, thumbnail: String?) {
        ImageLoader.loadWithTokenAndThumbnail(imageView, uri, placeholder, thumbnail)
    }
}
