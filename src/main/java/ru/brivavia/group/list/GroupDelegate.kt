/*
 * Shows GroupViewModel entries as rows in a RecyclerView through adapter delegates. The delegate
 * claims only GroupViewModel items and inflates a row whose click listeners are wired once, when
 * the holder is created. Those listeners report the holder's adapter position to the Callback, and
 * each bind fills in the avatar, title, badges, join icon and subtitle. Two constructor flags,
 * fixed for the delegate's lifetime, decide whether the menu button is hidden and whether the
 * subtitle shows the description or a pluralized member count.
 */
package ru.brivavia.group.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.kingdom.R

class GroupDelegate(
    context: Context,
    private val callback: Callback,
    private val isForSomething: Boolean = false,
    private val isShowingDescription: Boolean = false
) : AbsListItemAdapterDelegate<GroupViewModel, Any, GroupDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        return item is GroupViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_group_new, parent, false)).apply {
            // The listeners are attached once per holder and read adapterPosition only when
            // clicked, so a recycled holder reports the position it is currently bound to, not the
            // one it was created for.
            itemView.onClick { callback.onItemClick(adapterPosition) }
            ivMenu.onClick { callback.onMenuClick(adapterPosition) }
        }
    }

    override fun onBindViewHolder(item: GroupViewModel, viewHolder: Holder, payloads: List<Any>) {
        if (item.imageUrl == null) {
            viewHolder.ivAvatar.setImageResource(R.drawable.ic_placeholder_group)
        } else {
            ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.imageUrl, R.drawable.ic_placeholder_group)
        }

        viewHolder.tvTitle.text = item.title

        // Nothing in this method makes the menu visible again, so every row built by a delegate
        // with this flag keeps the menu hidden.
        if (isForSomething)
            viewHolder.ivMenu.visibility = View.GONE

        if (item.isHidden)
            viewHolder.ivClosedGroup.visibility = View.VISIBLE
        else if (!item.isHidden)
            viewHolder.ivClosedGroup.visibility = View.GONE

        if (item.isOfficial)
            viewHolder.ivOfficialGroup.visibility = View.VISIBLE
        else if (!item.isOfficial)
            viewHolder.ivOfficialGroup.visibility = View.GONE

        if (item.isJoinedByCurrentUser)
            viewHolder.ivMenu.setImageResource(R.drawable.ic_group_joined)
        else if (!item.isJoinedByCurrentUser)
            viewHolder.ivMenu.setImageResource(R.drawable.ic_group_join)

        // The count picks the plural form and also fills the placeholder, so 1 and 5 members can
        // use different wording. This string is built even when the description replaces it.
        val str = viewHolder.ivAvatar.context.resources
            .getQuantityString(R.plurals.group_members_quantity, item.subscribersCount, item.subscribersCount)

        if (isShowingDescription)
            viewHolder.tvSubscribersCount.text = item.description
        else if (!isShowingDescription)
            viewHolder.tvSubscribersCount.text = str
    }

    /**
     * Looks up each child view once, so binding does no repeated findViewById calls.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvTitle: TextView = view.findViewById(ru.brivavia.app.R.id.tvTitle)
        val tvSubscribersCount: TextView = view.findViewById(ru.brivavia.app.R.id.tvText)
        val ivOfficialGroup: ImageView = view.findViewById(ru.brivavia.app.R.id.ivOfficialGroup)
        val ivClosedGroup: ImageView = view.findViewById(ru.brivavia.app.R.id.ivClosedGroup)
        val ivMenu: ImageView = view.findViewById(ru.brivavia.app.R.id.ivMenuButton)
    }

    /**
     * Receives adapter positions rather than items, so the implementer must look up the item in
     * its own list.
     */
    interface Callback {
        fun onMenuClick(adapterPosition: Int)
        fun onItemClick(adapterPosition: Int)
    }
}
