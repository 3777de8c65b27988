/*
 * Renders complaint options as RecyclerView rows inside a list of mixed items, claiming only
 * Option entries. Each row shows the option's string resource and an icon picked by isVoted. A tap
 * on the row or on its icon reports the holder's current adapter position to callback. Each of the
 * two listeners ignores repeat taps until DEFAULT_DELAY_MS has passed.
 */
package ru.brivavia.complaint

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.kingdom.R

class OptionDelegate(val context: Context, private val callback: (Int) -> Unit) :
    AbsListItemAdapterDelegate<OptionDelegate.Option, Any, OptionDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Option
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val rowView = inflater.inflate(R.layout.item_complaint_option, parent, false)
        val viewHolder = Holder(rowView)

        // Repeated clicks are ignored until the delay has passed
        val delayMs = DEFAULT_DELAY_MS
        // Each listener has its own notClicked flag, so a tap on the row does not block a tap on
        // the icon within the delay.
        viewHolder.llBase.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // The position is read at tap time, so it follows moves in the list; the
                    // library returns NO_POSITION (-1) when the holder has no current position,
                    // and that value is passed on as is.
                    callback(viewHolder.adapterPosition)
                    // The flag is reset by a task posted to the tapped view after delayMs.
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        viewHolder.ivVoted.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    callback(viewHolder.adapterPosition)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        return viewHolder
    }

    override fun onBindViewHolder(item: Option, holder: Holder, payloads: MutableList<Any>) {

        // text is a string resource ID, so the Int overload of setText resolves it.
        holder.tvAnswer.setText(item.text)


        // Both branches set an image, so a recycled holder never keeps the previous row's icon.
        when (item.isVoted) {
            true -> {
                holder.ivVoted.setImageResource(R.drawable.ic_voted_poll)
            }
            false -> {
                holder.ivVoted.setImageResource(R.drawable.ic_voted_not_voted)
            }
        }

    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder instead of on every bind.
         */
        val tvAnswer = itemView.findViewById<View>(R.id.tvAnswer) as TextView
        val llBase = itemView.findViewById<View>(R.id.llBase) as LinearLayout
        val ivVoted = itemView.findViewById<View>(R.id.ivVoted) as ImageView
    }

    /**
     * isVoted defaults to false, which shows the not-voted icon.
     */
    class Option (
        @StringRes val text: Int,
        val index: Int,
        val isVoted: Boolean = false
    )
}
