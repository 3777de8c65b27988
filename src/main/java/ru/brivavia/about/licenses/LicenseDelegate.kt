/*
 * Renders License entries of a mixed list in a RecyclerView built from adapter delegates. The
 * delegate claims any item that is a License and inflates one row per holder. On bind it fills the
 * row's title and description. Taps are reported through the callback as the holder's position,
 * leaving the owner to look the item up.
 */
package ru.brivavia.about.licenses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.kingdom.R

class LicenseDelegate(
        context: Context,
        private val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<License, Any, LicenseDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is License
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_license, parent, false)
        val holder = Holder(view)
        // adapterPosition is read at tap time, not when the holder is created, so the reported
        // index follows the row as items move.
        holder.itemView.onClick { callback(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(user: License, holder: Holder, payloads: MutableList<Any>) {
        holder.tvText.text = user.text
        holder.tvTitle.text = user.title
        // Each bind sets this listener on llBase again, so a recycled row reports its current
        // position.
        holder.llBase.onClick { callback(holder.adapterPosition) }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvText: TextView = itemView.findViewById(R.id.tvDescription)
        val llBase: LinearLayout = itemView.findViewById(R.id.llBase)
    }
}
