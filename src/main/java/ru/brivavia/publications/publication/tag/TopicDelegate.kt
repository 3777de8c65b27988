/*
 * Shows each TopicViewModel in a DelegationAdapter list as a row with its title and reports taps
 * to a Callback. The click listener is attached once per holder and looks up the item only when
 * the tap happens.
 */
package ru.brivavia.publications.publication.tag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.kingdom.R

class TopicDelegate(context: Context,
                    val adapter: DelegationAdapter,
                    val callback: TopicDelegate.Callback)
    : AbsListItemAdapterDelegate<TopicViewModel, Any, TopicDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Claims only TopicViewModel items, so other item types in the shared list go to other
     * delegates on the same adapter.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is TopicViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_topic, parent, false))
        // The item is read from the holder's current adapter position at click time, not captured
        // here, because the holder is rebound to other positions as it is recycled.
        holder.itemView.onClick {
            val item = adapter.getItem(holder.adapterPosition) as TopicViewModel
            callback.onItemClick(item)
        }
        return holder
    }

    /**
     * Payloads are ignored, so every bind rewrites the title in full.
     */
    override fun onBindViewHolder(item: TopicViewModel, viewHolder: Holder, payloads: List<Any>) {
        viewHolder.tvName.text = item.title
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(ru.brivavia.app.R.id.tvName)
    }

    interface Callback {
        fun onItemClick(item: TopicViewModel)
    }
}
