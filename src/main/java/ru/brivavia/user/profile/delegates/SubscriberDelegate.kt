/*
 * Binds one UserViewModel to a follower item. The avatar is loaded as a circle with a placeholder,
 * and a second circular image, the photolayer, is shown over it only when the model has a
 * photolayer URL. A tap anywhere on the item passes the model to onClick.
 */
package ru.brivavia.user.profile.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.kingdom.R

/**
 * One round follower avatar, with its photolayer over it, in the info card's horizontal row.
 */
class SubscriberDelegate(context: Context, private val onClick: (UserViewModel) -> Unit) :
        AbsListItemAdapterDelegate<UserViewModel, Any, SubscriberDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is UserViewModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder =
            Holder(inflater.inflate(R.layout.item_subscriber, parent, false))

    override fun onBindViewHolder(item: UserViewModel, holder: Holder, payloads: MutableList<Any>) {
        ImageLoader.loadAsCircular(holder.ivAvatar, item.avatarUrl, R.drawable.bg_members_placeholder)
        // Visibility is set both ways, so a recycled holder never keeps the previous user's
        // photolayer.
        if (item.photolayerUrl == null) {
            holder.ivPhotolayer.visibility = View.GONE
        } else {
            holder.ivPhotolayer.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(holder.ivPhotolayer, item.photolayerUrl, null)
        }
        // Set on each bind, replacing the earlier listener, so a recycled item reports the user
        // bound last.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val ivPhotolayer: ImageView = itemView.findViewById(R.id.ivPhotolayer)
    }
}
