/*
 * Renders each Category as a title plus its own nested RecyclerView of resources, and forwards
 * taps on a nested resource to the supplied Callback. Every holder owns a separate
 * DelegationAdapter, which gets a ResourceDelegate in the holder's init block. onCreateViewHolder
 * then gives that adapter and a vertical LinearLayoutManager to the nested list. Binding replaces
 * the nested adapter's contents only when the category's resources differ from what it already
 * holds.
 */
package ru.brivavia.references.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.files.Category
import ru.brivavia.files.Resource
import ru.kingdom.R

class CategoryDelegate(
    private val context: Context,
    private val callback: CategoryDelegate.Callback
) : AbsListItemAdapterDelegate<Category, Any, CategoryDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        return item is Category
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_references_category, parent, false)
        val adapter = DelegationAdapter()

        val holder = Holder(
            view = view,
            adapter = adapter,
            callback = callback
        )
        // The layout manager and adapter are set once per holder, so a recycled holder bound to
        // another category reuses the same nested adapter.
        holder.rvResources.layoutManager = LinearLayoutManager(context)
        holder.rvResources.adapter = holder.adapter

        return holder
    }

    override fun onBindViewHolder(item: Category, viewHolder: Holder, payloads: List<Any>) {
        val items = viewHolder.adapter.items
        val itemResources = item.resources
        // Refill the nested list only when its resources have changed
        if (items.size != itemResources.size || !items.containsAll(item.resources)) {
            // Example: a held [a, b] against resources [a, b] passes both checks and skips this.
            // Resources [a, c] fail containsAll, so the adapter is cleared and refilled.
            viewHolder.adapter.clear()
            viewHolder.adapter.addAll(itemResources)
        }
        viewHolder.tvTitle.text = item.title
    }

    interface Callback {
        fun onResourceClick(resource: Resource)
    }

    class Holder(
        view: View,
        val adapter: DelegationAdapter,
        private val callback: Callback
    ) : RecyclerView.ViewHolder(view) {

        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val rvResources: RecyclerView = view.findViewById(R.id.rvResources)

        init {
            adapter.delegatesManager.addDelegate(
                ResourceDelegate(view.context) { position ->
                    val item = adapter.getItem(position)
                    callback.onResourceClick(item as Resource)
                }
            )
        }
    }

}
