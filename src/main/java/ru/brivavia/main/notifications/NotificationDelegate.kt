package ru.brivavia.main.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.notifications.NotificationType
import ru.brivavia.notifications.Notification
import ru.brivavia.utils.DateFormatter
import ru.brivavia.utils.fromHtml
import ru.kingdom.R

/**
 * Renders Notification items for a delegate-based list adapter. It claims any item that is a
 * Notification and inflates a row whose click reports the holder's adapter position to the
 * callback. It then binds photo, message and date to that row. Unread rows get a grey background
 * unless their type maps to GOTO_PRIVATEMESSAGE.
 */
class NotificationDelegate(
    private val context: Context,
    private val callback: (position: Int) -> Unit
) : AbsListItemAdapterDelegate<Notification, Any, NotificationDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)
    private val dateFormatter = DateFormatter(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
        item is Notification


    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_notification, parent, false))
        with(holder.itemView) {
            // The position is read at click time, not at bind time, so it follows moves in the
            // list; it can be RecyclerView.NO_POSITION while the row is being removed.
            onClick { callback(holder.adapterPosition) }
        }
        return holder
    }

    override fun onBindViewHolder(
        item: Notification,
        viewHolder: Holder,
        payloads: MutableList<Any>
    ) {

        // Without a largest available photo the placeholder is set directly, so a recycled row
        // never keeps an earlier item's image.
        if (item.photo?.maxAvailable == null) {
            viewHolder.ivPhoto.setImageResource(R.drawable.bg_members_placeholder)
        } else {
            ImageLoader.loadAsCircular(
                viewHolder.ivPhoto,
                item.photo?.maxAvailable,
                R.drawable.bg_members_placeholder
            )
        }

        // Message HTML is turned into styled text and trimmed of surrounding whitespace.
        viewHolder.tvMessage.text = item.messageHtml.fromHtml()?.trim()
        viewHolder.tvDate.text = dateFormatter.format(item.modificationDate)
        if (!item.isRead && NotificationType.fromString(item.type) != NotificationType.GOTO_PRIVATEMESSAGE) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey100))
        } else {
            // Clearing is needed because a recycled row may still carry the grey from an unread
            // item.
            viewHolder.itemView.background = null
        }
    }


    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhoto = itemView.findViewById<View>(R.id.ivPhoto) as ImageView
        val tvMessage = itemView.findViewById<View>(R.id.tvMessage) as TextView
        val tvDate = itemView.findViewById<View>(R.id.tvDate) as TextView
    }
}
