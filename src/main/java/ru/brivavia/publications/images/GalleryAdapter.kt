/*
 * Shows a list of Item bitmaps in a grid, one image view per item. Each item's columns value
 * serves both as its span size through spanSizeLookup and as its view type, and every view type
 * inflates the same layout. setItems replaces the whole list. The owning RecyclerView must use a
 * GridLayoutManager with spanSizeLookup set, or the widths are not applied.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.publications.images.objects.Item
import ru.kingdom.R

import timber.log.Timber

class GalleryAdapter(ctx: Context) : RecyclerView.Adapter<ImageViewHolder>() {
    /**
     * Lazy so the lookup is created once. It reads items at call time, so it always follows the
     * latest setItems.
     */
    val spanSizeLookup by lazy {
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                Timber.i("Getting span size: ${items[position].columns}")
                return items[position].columns
            }

        }
    }

    private val inflater = LayoutInflater.from(ctx)

    override fun getItemViewType(position: Int): Int {
        Timber.i("Getting itemviewtype")
        // Items with different columns values get different view types. Holders are then recycled
        // only among items of the same width, even though the layout is identical.
        return items[position].columns
    }

    /**
     * Filled only through setItems. The span lookup, view type and bind code all index into it by
     * adapter position.
     */
    internal val items: ArrayList<Item> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        Timber.i("Creating view holder")
        val layout = inflater.inflate(R.layout.publication_item_images_adaptive_image, parent, false)
        return ImageViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        Timber.i("Bind view holder called")
        val item = items[position]
        // The bitmap is already held by the Item, so binding loads nothing.
        holder.image.setImageBitmap(item.bitmap)
        Timber.i("Setting bitmap! ${item.bitmap.height}, ${item.bitmap.width}")
    }

    override fun getItemCount(): Int {
        Timber.i("Returning count: ${items.size}")
        return items.size
    }

    fun setItems(local: List<Item>) {
        items.clear()
        items.addAll(local)
        Timber.i("Setting items! ${items.size}")
        Timber.i("Items: $items")
        // Redraws everything, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        Timber.i("Attached to rv")
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        Timber.i("Detached from rv")
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
