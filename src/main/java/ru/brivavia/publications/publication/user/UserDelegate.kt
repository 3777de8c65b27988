/*
 * Shows each UserViewModel as a row with an avatar and a name and forwards taps to a Callback. As
 * in the topic list, the listener is attached once per holder, and the tapped item is looked up by
 * the holder's current adapter position.
 */
package ru.brivavia.publications.publication.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.data.network.ImageLoader
import ru.kingdom.R

class UserDelegate(context: Context, private val adapter: DelegationAdapter, private val callback: Callback) :
        AbsListItemAdapterDelegate<UserViewModel, Any, UserDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is UserViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_pick_user, parent, false))

        holder.itemView.onClick {
            val item = adapter.getItem(holder.adapterPosition) as UserViewModel
            // Before notifying the callback, the clicked row is marked changed with the item as
            // payload. onBindViewHolder ignores payloads, so this just rebinds the same row.
            adapter.notifyItemChanged(holder.adapterPosition, item)
            callback.onItemClick(item)
        }

        return holder
    }

    override fun onBindViewHolder(item: UserViewModel, viewHolder: Holder, payloads: List<Any>) {
        // Both branches set the image. Holders are recycled, so without the placeholder branch a
        // user with no avatarUrl could keep the previous user's picture. The loader gets the same
        // placeholder for use with remote images.
        if (item.avatarUrl == null) {
            viewHolder.ivAvatar.setImageResource(R.drawable.bg_members_placeholder)
        } else {
            ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.avatarUrl, R.drawable.bg_members_placeholder)
        }
        // The name is always rewritten, for the same recycling reason.
        viewHolder.tvName.text = item.name
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvName: TextView = view.findViewById(ru.brivavia.app.R.id.tvName)
    }

    interface Callback {
        fun onItemClick(userViewModel: UserViewModel)
    }
}
