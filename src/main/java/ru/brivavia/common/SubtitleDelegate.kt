/*
 * Adapter delegate that renders plain title rows in a list. It claims any list element that is an
 * Item, inflates item_title for each new row, and writes the item's text into that row's tvTitle
 * view.
 */
package ru.brivavia.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.kingdom.R

class SubtitleDelegate(context: Context) : AbsListItemAdapterDelegate<SubtitleDelegate.Item, Any, SubtitleDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is SubtitleDelegate.Item
    }

    override fun onCreateViewHolder(parent: ViewGroup): SubtitleDelegate.Holder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.item_title,parent,false)
        return SubtitleDelegate.Holder(view)
    }

    override fun onBindViewHolder(title: SubtitleDelegate.Item, holder: SubtitleDelegate.Holder, payloads: MutableList<Any>) {
        holder.tvTitle.text = title.text
    }

    class Item(val text: String)

    class Holder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * The view is looked up once per holder, so binding only has to set text.
         */
        val tvTitle = itemView.findViewById<View>(R.id.tvTitle) as TextView
    }
}
