/*
 * Renders a Doc whose documentType is WIKI as a list row that shows the wiki's name. A tap passes
 * the holder's adapter position to callback.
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

class GroupWikiDelegate(context: Context,
                        private val callback: (Int) -> Unit) :
    AbsListItemAdapterDelegate<Doc, Any, GroupWikiDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
        item is Doc && item.documentType == DocumentType.WIKI


    override fun onCreateViewHolder(parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.item_group_doc_wiki, parent, false)).apply {
            itemView.onClick {
                // The position is read when the tap fires, so it reflects the row's current place;
                // during removal it can be RecyclerView.NO_POSITION.
                callback.invoke(adapterPosition)
            }
        }

    override fun onBindViewHolder(item: Doc, holder: Holder, payloads: MutableList<Any>) {
        // When wiki is null, the name text is not set and no error is raised.
        item.wiki?.apply {
            holder.tvWikiName.text = name
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWikiName = itemView.findViewById(R.id.tvWikiName) as TextView
    }

}
