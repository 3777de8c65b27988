/*
 * Draws UserViewModel rows in a delegate-based list and reports row and photo taps through
 * Callback. isForViewType accepts only UserViewModel items. onCreateViewHolder inflates the row
 * and gives the Holder the callback. The untyped bind casts its arguments and forwards them to the
 * typed bind, which stores the user on the holder. Photo size and inflater are read from the
 * context once, at construction.
 */
package ru.brivavia.chat.chats.select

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

class SelectPeopleDelegate(context: Context, private val callback: Callback, private val colorGenerator: ColorGenerator) : AbstractAdapterDelegate<Any, Any, RecyclerView.ViewHolder>() {

    /**
     * Click listeners are set once, when the holder is created, so they read the user field to
     * report whichever user was bound last.
     */
    class Holder(itemView: View, callback: Callback?) : RecyclerView.ViewHolder(itemView) {

        var user: UserViewModel? = null
        var name: TextView
        var sdvPhoto: SimpleDraweeView
        var ivPhotolayer: ImageView
        var onlineStatus: ImageView
        var tvOnline: TextView

        init {
            name = itemView.findViewById(R.id.username)
            sdvPhoto = itemView.findViewById(R.id.sdvPhoto)
            ivPhotolayer = itemView.findViewById(R.id.ivPhotolayer)
            onlineStatus = itemView.findViewById(R.id.onlineStatus)
            tvOnline = itemView.findViewById(R.id.tvOnline)

            itemView.setOnClickListener {
                // user is null until the first bind. adapterPosition is RecyclerView.NO_POSITION
                // (-1) while the row is removed or awaiting layout.
                callback?.onItemClick(user, adapterPosition)
            }
            sdvPhoto.setOnClickListener {
                callback?.onPhotoClick(user, adapterPosition)
            }
        }
    }

    interface Callback {
        fun onItemClick(user: UserViewModel?, position: Int)
        fun onPhotoClick(user: UserViewModel?, position: Int)
    }

    private val photoSize: Int = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Any?, payloads: MutableList<Any>) {
        // Both casts depend on isForViewType having sent only UserViewModel items here, with
        // holders made by this delegate. Any other type throws ClassCastException.
        onBindViewHolder(holder as Holder, item as UserViewModel, payloads as List<Any?>)
    }

    /**
     * Проверяет, является ли item объектом, обрабатываемым этим адаптером
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is UserViewModel
    }

    /**
     * Вернет созданный холдер с переданным [parent] в качестве основы
     * Не привязывает холдер к родителю!
     */
    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_select_people, parent, false)
        return Holder(view, callback)
    }

    /**
     * Заполняет холдер данными пользователя
     */
    protected fun onBindViewHolder(holder: Holder, item: UserViewModel, payloads: List<Any?>) {
        holder.user = item

        // The placeholder is a square of photoSize on each side, holding the user's initials on a
        // color generated from the user. It shows while the avatar URL loads or if it fails.
        holder.sdvPhoto.hierarchy.setPlaceholderImage(
                TextDrawable(
                        photoSize,
                        photoSize,
                        colorGenerator.from(item),
                        UserNameHelper.getInitials(item.name),
                        true
                ))
        holder.sdvPhoto.setImageURI(item.avatarUrl)
        // The status icon and the label always switch together. GONE also takes them out of the
        // layout.
        if (OnlineUsersHolder.isOnline(item.id)) {
            holder.onlineStatus.visibility = View.VISIBLE
            holder.tvOnline.visibility = View.VISIBLE
        } else {
            holder.onlineStatus.visibility = View.GONE
            holder.tvOnline.visibility = View.GONE
        }
        holder.name.text = item.name

        // Clearing first keeps a recycled holder from showing the previous user's layer when this
        // user has none or while the new one loads.
        holder.ivPhotolayer.setImageDrawable(null)
        // A null photolayerUrl leaves the layer empty.
        item.photolayerUrl?.let {
            ImageLoader.loadWithTokenAndThumbnail(holder.ivPhotolayer, it, null, null)
        }
    }

}
