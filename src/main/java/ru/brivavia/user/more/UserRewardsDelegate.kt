/*
 * Renders badge items in a RecyclerView that holds mixed item types. Each row shows the badge
 * image as a circle and, when the count is two or more, a counter drawn over a background
 * drawable. Row taps are passed to itemClickListener as the holder's adapter position, with
 * repeated taps ignored for a short delay.
 */
package ru.brivavia.user.more

import android.content.Context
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
import ru.brivavia.users.User
import ru.kingdom.R

class UserRewardsDelegate(context: Context, private val itemClickListener: (Int) -> Unit) : AbsListItemAdapterDelegate<User.Badge, Any, UserRewardsDelegate.Holder>() {
  private var inflater: LayoutInflater = LayoutInflater.from(context)
  /**
   * Both counter backgrounds are loaded once per delegate and shared by all rows; the wide one is
   * for counts of two or more digits.
   */
  private val imageAmountWide = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount_wide)
  private val imageAmount = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount)

  /**
   * Accepts only User.Badge, leaving other item types in the shared list to the adapter's other
   * delegates.
   */
  override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is User.Badge

  override fun onCreateViewHolder(parent: ViewGroup): Holder {
    val view = inflater.inflate(R.layout.item_user_award, parent, false)
    return Holder(view).also { holder ->
      // Ignores repeated clicks until the delay has passed
      holder.itemView.setOnClickListener(object : View.OnClickListener {
        private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
        // Each holder gets its own listener, so this flag debounces one row only and never blocks
        // taps on other rows.
        private var notClicked = true

        override fun onClick(view: View) {
          notClicked.let {
            if (it) {
              notClicked = false
              itemClickListener.invoke(holder.adapterPosition)
              // Re-enables the row after delayMs, so a second tap inside that window is dropped.
              view.postDelayed({ notClicked = true }, delayMs)
            }
          }
        }
      })
    }
  }

  override fun onBindViewHolder(item: User.Badge, holder: Holder, payloads: MutableList<Any>) {
    ImageLoader.loadAsCircular(holder.ivAward, item.imageUrl, R.drawable.im_group_placeholder)
    // Counts of 0 and 1 hide the counter. For example, count 5 shows the normal background with
    // "5", and count 12 shows the wide one with "12".
    if (item.count < 2) {
      with(holder) {
        ivAwardAmount.visibility = View.GONE
        tvAmount.visibility = View.GONE
      }
    } else {
      holder.ivAwardAmount.visibility = View.VISIBLE
      holder.tvAmount.visibility = View.VISIBLE
      holder.ivAwardAmount.image = if (item.count > 9) imageAmountWide else imageAmount
      holder.tvAmount.text = item.count.toString()
    }
  }

  /**
   * Child views are looked up once when the holder is created, so binding does not repeat
   * findViewById.
   */
  class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ivAward = itemView.findViewById(R.id.ivAward) as ImageView
    val ivAwardAmount = itemView.findViewById(R.id.ivAwardAmount) as ImageView
    val tvAmount = itemView.findViewById(R.id.tvAmount) as TextView
  }
}
