/*
 * Adapter delegate that renders EmailCategory items as rows with a title and a state icon, and
 * reports row clicks by position to a Callback. The adapter asks `isForViewType` about each item,
 * creates holders once per view, and binds category data on every bind.
 */
package ru.brivavia.user.settings.notifications.email

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_notifications_block.view.*
import org.jetbrains.anko.onClick
import ru.brivavia.MainApp
import ru.kingdom.R

class EmailSettingsDelegate(context: Context,
                            private val callback: EmailSettingsDelegate.Callback
) : AbsListItemAdapterDelegate<EmailCategory, Any, EmailSettingsDelegate.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)


    interface Callback {
        fun onItemClick(adapterPosition: Int)
    }


    class Holder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.tvTitle
        val ivDismissed: ImageView = view.ivDismissed
    }


    /**
     * Claims any item that is an EmailCategory; `items` and `position` are not consulted.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {

        return item is EmailCategory
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_notifications_block, parent, false)
        val holder = Holder(view)


        holder.itemView.onClick {
            // The position is read at click time rather than captured here, because a holder is
            // reused for different rows.
            callback.onItemClick(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: EmailCategory, viewHolder: Holder, payloads: MutableList<Any>) {
        // `title` must be an Int resource id or a String; any other type fails the cast below with
        // a ClassCastException.
        if (item.title is Int) {
            viewHolder.tvTitle.setText(item.title)
        } else {
            viewHolder.tvTitle.text = item.title as String
        }

        // An active category shows the `notifications_off` drawable and an inactive one shows
        // `notifications_active`; the application instance is the context that loads both.
        if (item.isActive) {
            viewHolder.ivDismissed.setImageDrawable(ContextCompat.getDrawable(MainApp.instance,
                    R.drawable.notifications_off))
        } else {
            viewHolder.ivDismissed.setImageDrawable(ContextCompat.getDrawable(MainApp.instance,
                    R.drawable.notifications_active))
        }
    }
}
