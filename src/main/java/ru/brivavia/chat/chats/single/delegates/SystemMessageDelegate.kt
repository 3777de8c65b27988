/*
 * Shows each message that is neither a bubble nor a sticker as a plain text row in a RecyclerView.
 * The delegate claims such items by type check, inflates one header layout per row and copies the
 * message text into the row's TextView on bind.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.chat.extensions.text
import ru.brivavia.messenger.message.MessageModel
import ru.kingdom.R

import timber.log.Timber

class SystemMessageDelegate(context: Context) : AbstractAdapterDelegate<MessageModel, Any, SystemMessageDelegate.Holder>() {


    private val inflater = LayoutInflater.from(context)


    /**
     * Non-message items, bubble messages and sticker messages return false, so other delegates
     * handle them.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
            item is MessageModel && !item.isBubbleMessage && !item.isStickerMessage

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return Holder(inflater.inflate(R.layout.item_message_header, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, item: MessageModel, payloads: MutableList<Any>) {
        Timber.i("Binding text maan: ${item.text}")
        holder.text.text = item.text
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast assumes the layout's root view is a TextView, or holder creation throws.
         */
        var text = itemView as TextView
    }


}
