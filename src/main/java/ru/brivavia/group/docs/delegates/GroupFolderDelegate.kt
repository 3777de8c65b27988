/*
 * Renders a Doc whose documentType is FOLDER as a list row showing the folder title. Taps are
 * reported to callback with the holder's adapter position, read at the moment of the tap. The
 * delegate is picked by isForViewType from a list of mixed Any items.
 */
package ru.brivavia.group.docs.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.kingdom.R

class GroupFolderDelegate(context: Context,
                          private val callback: (Int) -> Unit) :
    AbsListItemAdapterDelegate<Doc, Any, GroupFolderDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
        item is Doc && item.documentType == DocumentType.FOLDER


    override fun onCreateViewHolder(parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.item_group_doc_folder, parent, false)).apply {
            itemView.onClick {
                callback.invoke(adapterPosition)
            }
        }

    override fun onBindViewHolder(item: Doc, holder: Holder, payloads: MutableList<Any>) {
        // isForViewType checks only documentType, so a FOLDER Doc whose folder is null throws
        // NullPointerException here at bind time.
        holder.tvDocName.text = item.folder!!.title
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDocName = itemView.findViewById(R.id.tvDocName) as TextView
    }



}
