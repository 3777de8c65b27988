/*
 * Renders each Event row in a RecyclerView list that can hold mixed item types, filling title,
 * place and completed date into an inflated item_event layout. Taps are reported to the
 * constructor callback as an adapter position. The click listener is attached once per holder when
 * it is created, not on every bind.
 */
package ru.brivavia.event.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.events.Event
import ru.kingdom.R

class EventDelegate(context: Context,
                    private val callback: (position: Int) -> (Unit))
    : AbsListItemAdapterDelegate<Event, Any, EventDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)


    /**
     * Returns true only for Event instances, so any other item in the shared list is left to other
     * delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Event
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val inflate = inflater.inflate(R.layout.item_event, parent, false)
        val holder = Holder(inflate)
        holder.linearLayoutContent.onClick {
            // The position is read at click time rather than captured at creation, so a recycled
            // holder reports its current row; NO_POSITION, as during a pending layout or after
            // removal, is ignored.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) callback(position)
        }
        return holder
    }

    override fun onBindViewHolder(
            item: Event,
            holder: Holder,
            payloads: MutableList<Any>) {

        holder.run {

            tvTitle.text = item.title
            tvPlace.text = item.place

            // The completed date string is shown as given, with no formatting here.
            tvDate.text = item.completedDate

        }
    }

    /**
     * Looks up the four child views once per inflated row, so binding only assigns text.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPlace: TextView = itemView.findViewById(R.id.tvPlace) as TextView
        val tvDate: TextView = itemView.findViewById(R.id.tvDate) as TextView
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle) as TextView
        val linearLayoutContent: LinearLayout = itemView.findViewById(R.id.linearLayoutContent) as LinearLayout
    }


}
