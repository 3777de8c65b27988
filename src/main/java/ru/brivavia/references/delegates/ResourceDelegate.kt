/*
 * Shows one Resource as a row with a title and a type label, and reports taps as the row's adapter
 * position, leaving the caller to turn that position into an item. The click listener is set once
 * when the holder is created and reads adapterPosition only at click time, so it follows the row
 * after moves without being attached again.
 */
package ru.brivavia.references.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.files.Resource
import ru.kingdom.R

class ResourceDelegate(
    context: Context,
    private val onItemClickListener: (position: Int) -> Unit
) : AbsListItemAdapterDelegate<Resource, Any, ResourceDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Resource
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_resources, parent, false)
        val holder = Holder(view)
        holder.itemView.onClick {
            onItemClickListener(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: Resource, viewHolder: Holder, payloads: MutableList<Any>) {
        viewHolder.tvTitle.text = item.title
        // The type label is blanked on each bind, so no text from an earlier resource stays in a
        // reused row.
        viewHolder.tvType.text = ""
    }


    class Holder(view: View) : RecyclerView.ViewHolder(view) {

        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvType: TextView = view.findViewById(R.id.tvType)
    }

}
