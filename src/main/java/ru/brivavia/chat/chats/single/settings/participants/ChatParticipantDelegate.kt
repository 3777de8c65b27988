/*
 * Binds UserViewModel items as participant rows of a delegation adapter. Holder wires click and
 * long click once, when it is created, and reports the adapter position rather than the item, so
 * the callback must look the user up itself. onBindViewHolder fills the row from the item, from
 * OnlineUsersHolder and from the admin list the callback returns at each bind.
 */
package ru.brivavia.chat.chats.single.settings.participants

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.kingdom.R

/**
 * A participant row of a chat: photo with initials behind it, name, online mark and the admin
 * badge for the ids the callback lists as admins.
 */
class ChatParticipantDelegate(
        context: Context,
        private val callback: Callback,
        private val colorGenerator: ColorGenerator
) : AbstractAdapterDelegate<UserViewModel, Any, ChatParticipantDelegate.Holder>() {

    /**
     * Every method receives an adapter position, so the callback resolves it against its own list.
     */
    interface Callback {
        fun proceedLongClick(position: Int)
        fun onUserClick(position: Int)
        fun getAdminsList(): List<Long>
    }

    class Holder(itemView: View, callback: Callback) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.username)
        val sdvPhoto: SimpleDraweeView = itemView.findViewById(R.id.sdvPhoto)
        val ivPhotolayer: ImageView = itemView.findViewById(R.id.ivPhotolayer)
        val onlineStatus: ImageView = itemView.findViewById(R.id.onlineStatus)
        val tvOnline: TextView = itemView.findViewById(R.id.tvOnline)
        val tvAdmin: TextView = itemView.findViewById(R.id.tvAdmin)

        /**
         * Listeners are set once per holder rather than per bind. Taps while the row has no
         * position, such as during a removal, are dropped.
         */
        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) callback.onUserClick(adapterPosition)
            }
            itemView.setOnLongClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) callback.proceedLongClick(adapterPosition)
                // Returning true consumes the long press, so no click follows.
                true
            }
        }
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * The pixel size of the initials placeholder, read once and used for both width and height.
     */
    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)

    /**
     * Claims every UserViewModel, whatever its position.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean = item is UserViewModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder =
            Holder(inflater.inflate(R.layout.item_chat_participant, parent, false), callback)

    override fun onBindViewHolder(holder: Holder, item: UserViewModel, payloads: MutableList<Any>) {
        holder.name.text = item.name
        // The initials on a generated colour stay visible whenever the photo is missing or still
        // loading.
        holder.sdvPhoto.hierarchy.setPlaceholderImage(
                TextDrawable(photoSize, photoSize, colorGenerator.from(item), UserNameHelper.getInitials(item.name), true))
        holder.sdvPhoto.setImageURI(item.avatarUrl)

        // The online state is read at bind time, so a row changes only when it is rebound.
        val online = OnlineUsersHolder.isOnline(item.id)
        holder.onlineStatus.visibility = if (online) View.VISIBLE else View.GONE
        holder.tvOnline.visibility = if (online) View.VISIBLE else View.GONE
        // The admin list is fetched from the callback on every bind, so rebinding reflects admin
        // changes.
        holder.tvAdmin.visibility = if (callback.getAdminsList().contains(item.id)) View.VISIBLE else View.GONE

        // Cleared when there is no layer, so a recycled row does not keep a previous user's layer.
        if (item.photolayerUrl != null) {
            ImageLoader.loadWithTokenAndThumbnail(holder.ivPhotolayer, item.photolayerUrl, null, null)
        } else {
            holder.ivPhotolayer.setImageDrawable(null)
        }
    }
}
