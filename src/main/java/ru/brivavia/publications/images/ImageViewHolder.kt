/*
 * Holds the one ImageView of a gallery cell, found once when the holder is created.
 */
package ru.brivavia.publications.images

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.R

class ImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.image)
}
