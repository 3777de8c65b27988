/*
 * Renders each picked participant of a new group as a chip in the participants row. On bind, the
 * avatar is loaded as a circle with a placeholder and the name is set. A tap reports the holder's
 * adapter position to the Callback, which is left to do the removal.
 */
package ru.brivavia.group.modify

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.kingdom.R

/**
 * A picked participant of a new group: avatar and name; a tap removes it.
 */
class ParticipantDelegate(context: Context, private val callback: Callback) :
        AbsListItemAdapterDelegate<UserViewModel, Any, ParticipantDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * This is a type check rather than an identity check, so every UserViewModel in the list uses
     * this chip layout. The AddParticipantItem singleton is not a UserViewModel and falls to its
     * own delegate.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is UserViewModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_group_participant_chip, parent, false))
        // The position is read at click time, so it follows removals before it.
        holder.itemView.setOnClickListener { callback.onItemClick(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(item: UserViewModel, holder: Holder, payloads: MutableList<Any>) {
        // Each bind loads the avatar again, so a recycled chip shows the new item's picture or the
        // placeholder.
        ImageLoader.loadAsCircular(holder.ivAvatar, item.avatarUrl, R.drawable.bg_members_placeholder)
        holder.tvName.text = item.name
    }

    interface Callback {
        fun onItemClick(adapterPosition: Int)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
    }
}
