/*
 * Shows each Attachment in a list as a row with its file name and a remove icon, as one delegate
 * of a delegate-based RecyclerView adapter. The adapter routes items through isForViewType,
 * onCreateViewHolder inflates the row and wires the remove click once, and onBindViewHolder only
 * refreshes the name text.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.publications.Attachment
import ru.kingdom.R

class AttachedFilesDelegate(
    context: Context,
    private val callback: (Int) -> Unit
): AbsListItemAdapterDelegate<Attachment, Any, AttachedFilesDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Attachment
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(
            R.layout.item_attach_file,
            parent,
            false
        )
        val holder = Holder(view)
        // The listener is set once per holder rather than per bind, so it reads adapterPosition at
        // tap time; that value follows the row after moves and can be RecyclerView.NO_POSITION
        // while a change is pending.
        holder.ivRemove.onClick {
            callback(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: Attachment, holder: Holder, payloads: MutableList<Any>) {
        holder.tvFileName.text = item.name
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFileName: TextView = itemView.findViewById(R.id.tvFileName) as TextView
        val ivRemove: ImageView = itemView.findViewById(R.id.ivRemove) as ImageView

    }
}
