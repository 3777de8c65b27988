/*
 * Shows a list item that is itself a list of media items as a nested grid. Each bind builds a
 * fresh GalleryAdapter and a GridLayoutManager with COLUMNS spans, takes its span sizes from that
 * adapter, and then hands it the items.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.MainApp
import ru.brivavia.publications.images.objects.Item
import ru.kingdom.R

import timber.log.Timber

class AdaptiveMediaAttachmentItemDelegate<T>(context: Context) : AbsListItemAdapterDelegate<List<T>, Any, AdaptiveMediaAttachmentItemDelegate.Holder<T>>() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Matches any List, whatever its element type. The elements are treated as Item only when
        // they are bound.
        return item is List<*>
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        val itemView = inflater.inflate(R.layout.publication_item_images_adaptive, parent, false)
        return Holder(itemView)
    }

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // A new adapter and layout manager are made on every bind, so nothing from a recycled
        // holder's previous list carries over.
        val adapter = GalleryAdapter(MainApp.instance!!)
        val layoutManager = GridLayoutManager(MainApp.instance, COLUMNS)
        // Set before the adapter gets items. Each item's columns value is its width in spans out
        // of COLUMNS.
        layoutManager.spanSizeLookup = adapter.spanSizeLookup
        holder.recyclerView.layoutManager = layoutManager
        holder.recyclerView.adapter = adapter
        Timber.i("Binding this adaptive media")
        adapter.setItems(item as List<Item>)
    }

    class Holder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
    }

    companion object {
        /**
         * The number of spans in one grid row. For example, an item with columns 4 fills half a
         * row and one with 8 fills a whole row.
         */
        const val COLUMNS = 8
    }
}
