/*
 * Binds the RewardForSend entries of a mixed list into reward rows, each with a title, a circular
 * badge image, an optional currency amount and a capped count badge. The adapter routes items here
 * through isForViewType. onCreateViewHolder inflates a row and wires its click once, and
 * onBindViewHolder fills the cached Holder views for each item. A click reports only the adapter
 * position, so whoever supplies callback has to map it back to the item.
 */
package ru.brivavia.publications.post.choose_badge.delegate

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.rewards.RewardForSend
import ru.kingdom.R
import timber.log.Timber

class BadgeDelegate(
        val context: Context,
        val image: Bitmap?,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<RewardForSend, Any, BadgeDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is RewardForSend
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_reward_for_send, parent, false)
        val holder = Holder(view)
        // The listener is set once per holder and reads the position at click time, because a
        // recycled holder shows different items; NO_POSITION comes back while the row is being
        // removed or awaiting layout, and such clicks are dropped.
        holder.itemView.onClick {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) callback(position)
        }
        return holder
    }

    override fun onBindViewHolder(item: RewardForSend, holder: Holder, payloads: MutableList<Any>) {
        with(holder) {
            tvTitle.text = item.title
            // Currency shows only for a non-null, non-zero value: null and 0 hide the row, and 5
            // shows "5".
            val showCurrency = !(item.accrualCurrency == null || item.accrualCurrency == 0) &&
                    (item.accrualCurrency != null)
            if (showCurrency) {
                llCurrency.visibility = View.VISIBLE
                tvCurrency.text = item.accrualCurrency.toString()
                // Leaves the icon empty if the delegate was built with a null image and an item
                // carries a currency.
                ivCurrency.setImageBitmap(image)
            } else {
                llCurrency.visibility = View.GONE
            }

            ImageLoader.loadAsCircular(ivBadge, item.largeIcon, R.drawable.im_group_placeholder)
            Timber.i("Item amount: ${item.availableAmount}")
            // A count of 0 or 1 hides the count badge, 2 to 9 shows the number, and any other
            // value, such as 12, shows "9+".
            when {
                item.availableAmount in 0..1 -> {
                    rlCount.visibility = View.GONE
                }
                item.availableAmount in 2..9 -> {
                    rlCount.visibility = View.VISIBLE
                    tvCount.text = item.availableAmount.toString()
                }
                else -> {
                    rlCount.visibility = View.VISIBLE
                    tvCount.text = "9+"
                }
            }
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so binding does not search the
     * layout again.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rlCount: RelativeLayout = itemView.findViewById(R.id.rlCount)
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
        val ivBadge: ImageView = itemView.findViewById(R.id.ivBadge)
        val llCurrency: LinearLayout = itemView.findViewById(R.id.llCurrency)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvCurrency: TextView = itemView.findViewById(R.id.tvCurrency)
        val ivCurrency: ImageView = itemView.findViewById(R.id.ivCurrency)
    }
}
