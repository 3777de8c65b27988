/*
 * Adapter delegate that claims LastGroupItem entries of a mixed list, shows them with a fixed
 * layout and reports taps by adapter position through the callback. The adapter calls
 * isForViewType to route items. Each holder gets its click listener once, when it is created, so
 * binding has nothing left to do.
 */
package ru.brivavia.publications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.kingdom.R

class LastGroupItemDelegate(val context: Context, val callback: (Int) -> Unit) : AbsListItemAdapterDelegate<LastGroupItemDelegate.LastGroupItem, Any, LastGroupItemDelegate.Holder>() {
    /**
     * Created once from the constructor context and reused for every holder.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is LastGroupItem
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_group_last_item, parent, false)
        // The position is read when the tap happens, not at creation, so it follows later moves.
        // It may be RecyclerView.NO_POSITION (-1) if the holder is not bound.
        return Holder(view).also { holder -> holder.itemView.onClick { callback(holder.adapterPosition) } }
    }

    /**
     * Left empty because LastGroupItem carries no data.
     */
    override fun onBindViewHolder(item: LastGroupItem, holder: Holder, payloads: MutableList<Any>) {
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Data-free marker type; any instance matches this delegate.
     */
    class LastGroupItem
}
