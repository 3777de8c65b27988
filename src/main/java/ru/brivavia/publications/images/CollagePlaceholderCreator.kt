/*
 * Builds the collage placeholder by loading a layer list and putting the post placeholder vector
 * into its layer with id vector.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.graphics.drawable.LayerDrawable

import androidx.core.content.ContextCompat

import ru.brivavia.base.extensions.DrawableUtils
import ru.kingdom.R

object CollagePlaceholderCreator {
    fun create(context: Context): LayerDrawable {
        val vector = DrawableUtils.loadVector(R.drawable.ic_post_placeholder, context)
        // The cast assumes the resource is a layer list and throws otherwise.
        val background = ContextCompat.getDrawable(context, R.drawable.placeholder_layer_list_collage) as LayerDrawable
        background.setDrawableByLayerId(R.id.vector, vector)
        return background
    }
}
