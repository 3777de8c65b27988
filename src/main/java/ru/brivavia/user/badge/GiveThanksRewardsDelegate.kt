/*
 * Renders RewardForSend items in a RecyclerView whose list may mix item types. Each cell shows the
 * reward's circular icon and title. When the reward's id equals selectedBadgeId, the cell also
 * shows a tick and a recoloured title. A count badge appears with a background sized to the
 * available amount. Taps report the adapter position to the callback. A change to selectedBadgeId
 * appears only in cells that are bound again.
 */
package ru.brivavia.user.badge

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.image
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R
import timber.log.Timber

class GiveThanksRewardsDelegate(
        context: Context,
        private val callback: ((position: Int) -> Unit)
) : AbsListItemAdapterDelegate<RewardForSend, Any, GiveThanksRewardsDelegate.Holder>() {

    /**
     * Both count backgrounds are loaded once per delegate: the wide one for any count outside 0 to
     * 9, the normal one for 2 to 9.
     */
    private val imageAmountWide: Drawable? = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount_wide)
    private val imageAmount: Drawable? = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount)
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * With the start value -1, no cell shows as selected unless a reward has id -1.
     */
    internal var selectedBadgeId = -1L

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is RewardForSend

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_give_thanks_reward, parent, false)
        val holder = Holder(view)

        // Ignores further clicks until the delay has passed
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            // A new listener is created for each holder, so the click lock applies per cell, not
            // across the whole list.
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // The position is read at tap time, so it matches the item bound now and not
                    // the one at creation.
                    callback(holder.adapterPosition)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        return holder
    }

    override fun onBindViewHolder(item: RewardForSend, holder: Holder, payloads: MutableList<Any>) {
        // Both branches set visibility and colour, so a recycled holder never keeps the previous
        // item's selection look.
        when (item.id) {
            selectedBadgeId -> {
                holder.ivAwardChecked.visibility = View.VISIBLE
                holder.tvBadgeTitle.changeTextColor(ThemeManager.accentColor)
            }
            else -> {
                holder.ivAwardChecked.visibility = View.GONE
                holder.tvBadgeTitle.changeTextColor(R.color.text_secondary_dark)
            }
        }

        ImageLoader.loadAsCircular(holder.ivAward, item.largeIcon, R.drawable.im_group_placeholder)

        Timber.i("Item amount: ${item.availableAmount}")

        // Examples: 0 or 1 hides the count, 5 shows it on the normal background, and 12 or a
        // negative value uses the wide one.
        when (item.availableAmount) {
            in 0..1 -> {
                holder.ivAwardAmount.visibility = View.GONE
                holder.tvAmount.visibility = View.GONE
            }

            in 2..9 -> {
                holder.ivAwardAmount.image = imageAmount
                showAmount(holder, item)
            }

            else -> {
                holder.ivAwardAmount.image = imageAmountWide
                showAmount(holder, item)
            }
        }

        holder.tvBadgeTitle.text = item.title
    }

    /**
     * Takes a colour resource id and resolves it against the view's own context before applying
     * it.
     */
    private fun TextView.changeTextColor(color: Int) = this.setTextColor(ContextCompat.getColor(this.context, color))

    /**
     * Both count views are made visible again, because a recycled holder may have hidden them in
     * the 0..1 branch.
     */
    private fun showAmount(holder: Holder, item: RewardForSend) {
        holder.tvAmount.visibility = View.VISIBLE
        holder.ivAwardAmount.visibility = View.VISIBLE

        holder.tvAmount.text = item.availableAmount.toString()
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAward: ImageView = itemView.findViewById(R.id.ivAward)
        val ivAwardChecked: ImageView = itemView.findViewById(R.id.ivAwardChecked)
        val ivAwardAmount: ImageView = itemView.findViewById(R.id.ivAwardAmount)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val tvBadgeTitle: TextView = itemView.findViewById(R.id.tvBadgeTitle)
    }
}
