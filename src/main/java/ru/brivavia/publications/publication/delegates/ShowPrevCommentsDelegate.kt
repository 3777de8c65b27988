/*
 * Shows a "show previous comments" row in a RecyclerView and reports taps on it through the
 * callback, passing the row's adapter position. onCreateViewHolder inflates the row, and its
 * Holder looks up the label and the progress bar once. onBindViewHolder then shows exactly one of
 * the two, based on the item's isLoading flag. Taps are throttled, so a repeat tap within
 * DEFAULT_DELAY_MS of an accepted one is ignored.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.kingdom.R

class ShowPrevCommentsDelegate(
    context: Context,
    private val callback: (position: Int) -> Unit
) :
    AbsListItemAdapterDelegate<ShowPrevCommentsDelegate.Item, Any, ShowPrevCommentsDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    /**
     * Claims every list element that is an Item, whatever its position or neighbours.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Item
    }

    override fun onBindViewHolder(
        item: Item,
        holder: Holder,
        payloads: MutableList<Any>
    ) {
        // Both branches set both views because holders are recycled and may still hold the other
        // state from an earlier bind.
        if (item.isLoading) {
            holder.tvShowPrevComments.visibility = View.GONE
            holder.pbMoreComments.visibility = View.VISIBLE
        } else {
            holder.tvShowPrevComments.visibility = View.VISIBLE
            holder.pbMoreComments.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_show_prev_comments, parent, false)


        return Holder(view).apply {
            // Each holder gets its own listener object, so the notClicked flag belongs to one row
            // view and is not shared between rows.
            itemView.setOnClickListener(object : View.OnClickListener {
                // Ignores further clicks until the delay has elapsed
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // adapterPosition is read at tap time rather than captured at creation, so
                        // it follows the row if items shift.
                        callback.invoke(adapterPosition)
                        // The reset runnable is posted on the tapped view, so taps start being
                        // accepted again after DEFAULT_DELAY_MS.
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }

    /**
     * With the default of false, the row shows the label instead of the spinner.
     */
    class Item(val isLoading: Boolean = false)

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvShowPrevComments: TextView = itemView.findViewById(R.id.tvShowPrevComments)
        val pbMoreComments: ProgressBar = itemView.findViewById(R.id.pbMoreComments)
    }

}
