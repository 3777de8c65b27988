/*
 * Shows an attached wiki entry as a RecyclerView row with its name and a short body preview, and
 * reports taps through the callback with the row's adapter position. The delegate claims
 * AttachedWikiesShort elements, and onCreateViewHolder inflates the row and wires up the click.
 * onBindViewHolder then fills in the two text views.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.publications.AttachedWikiesShort
import ru.kingdom.R

class WikiDelegate(
    val context: Context,
    val callback: (position: Int) -> Unit
) : AbsListItemAdapterDelegate<AttachedWikiesShort, Any, WikiDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is AttachedWikiesShort
    }

    override fun onBindViewHolder(
        wiki: AttachedWikiesShort,
        holder: Holder,
        payloads: MutableList<Any>
    ) {
        val bodyShortText: String = wiki.bodyShortText
        // Only one trailing newline is removed, so "abc\n" becomes "abc" and "abc\n\n" becomes
        // "abc\n". This keeps the preview from ending on an empty line.
        if (bodyShortText.endsWith("\n")) {
            holder.tvWikiPreview.text = bodyShortText.substring(0, bodyShortText.length - 1)
        } else
            holder.tvWikiPreview.text = bodyShortText
        holder.tvWikiName.text = wiki.name
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_wiki, parent, false)
        return Holder(view).apply {
            // Unlike the tap handling in ShowPrevCommentsDelegate, nothing is throttled here, so
            // every tap invokes the callback.
            itemView.onClick {
                callback.invoke(adapterPosition)
            }
        }
    }

    /**
     * Both views are looked up once per holder and then reused across binds.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWikiName: TextView = itemView.findViewById(R.id.tvWikiName)
        val tvWikiPreview: TextView = itemView.findViewById(R.id.tvWikiPreview)
    }
}
