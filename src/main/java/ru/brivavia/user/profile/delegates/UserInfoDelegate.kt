/*
 * Renders a UserInfo list item as a card with a subscriber count, optional city and division rows,
 * and a horizontal list of subscribers. The delegate claims UserInfo items, inflates the card and,
 * on each bind, fills the Holder's views and feeds its nested adapter. The Holder sets up the
 * nested list and click handlers once, at creation. Clicks go to the optional Callback, so a null
 * callback turns them into no-ops.
 */
package ru.brivavia.user.profile.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.kingdom.R

class UserInfoDelegate(context: Context, val callback: Callback?) : AbsListItemAdapterDelegate<UserInfo, Any, UserInfoDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    /**
     * Matching is by runtime type only, so every UserInfo in the shared item list is drawn by this
     * delegate.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is UserInfo
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return Holder(inflater.inflate(R.layout.item_user_info, parent, false), callback)
    }

    override fun onBindViewHolder(item: UserInfo, holder: Holder, payloads: MutableList<Any>) {
        // Shows count as given, not the size of subscribers; count 120 with 5 subscribers displays
        // "120".
        holder.tvSubscribersCount.text = item.count.toString()

        when {
            // Null and empty both hide the row. Holders are recycled, so both branches set
            // visibility; otherwise a row hidden for one user would stay hidden for the next.
            item.city.isNullOrEmpty() -> holder.llCity.visibility = View.GONE
            else -> {
                holder.llCity.visibility = View.VISIBLE
                holder.tvCity.text = item.city
            }
        }

        when {
            item.division.isNullOrEmpty() -> holder.llDivision.visibility = View.GONE
            else -> {
                holder.llDivision.visibility = View.VISIBLE
                holder.tvDivision.text = item.division
            }
        }

        // Runs on every bind because the Holder and its nested adapter are reused across different
        // items.
        holder.adapter.replaceAll(item.subscribers)
    }

    interface Callback {
        fun infoClickListener()
        fun subscribersClickListener()
        fun userClickListener(user: UserViewModel)
    }

    class Holder(itemView: View, callback: Callback?) : RecyclerView.ViewHolder(itemView) {
        val tvSubscribersCount: TextView = itemView.findViewById(R.id.tvSubscribersCount)
        val tvDivision: TextView = itemView.findViewById(R.id.tvDivision)
        val tvCity: TextView = itemView.findViewById(R.id.tvCity)
        val btnViewMore: Button = itemView.findViewById(R.id.btnViewMore)
        val llCity: LinearLayout = itemView.findViewById(R.id.llCity)
        val llDivision = itemView.findViewById(R.id.llDivision) as LinearLayout
        val rlSubscribers: RelativeLayout = itemView.findViewById(R.id.rlSubscribers)
        val rvSubscribers: RecyclerView = itemView.findViewById(R.id.rvSubscribers)

        /**
         * Each Holder owns one nested adapter, created once and kept for all later binds.
         */
        val adapter = DelegationAdapter()

        init {
            rvSubscribers.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            rvSubscribers.adapter = adapter
            // Taps on a subscriber go straight to the callback, without the repeat guard used
            // below.
            adapter.delegatesManager.addDelegate(SubscriberDelegate(itemView.context) { callback?.userClickListener(it) })

            // Click listeners ignore repeated clicks until the delay has passed
            val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            btnViewMore.setOnClickListener(object : View.OnClickListener {
                // Each listener has its own flag, so the two targets are throttled independently.
                // Taps made before the posted Runnable resets the flag are dropped, not queued.
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback?.infoClickListener()
                        view.postDelayed(Runnable { notClicked = true }, delay)
                    }
                }
            })

            rlSubscribers.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback?.subscribersClickListener()
                        view.postDelayed(Runnable { notClicked = true }, delay)
                    }
                }
            })

        }

    }
}
