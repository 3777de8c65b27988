/*
 * Turns message items of the chat list into rows: isForViewType claims them, onCreateViewHolder
 * inflates item_message into a MessageBindHelper.Holder, and onBindViewHolder passes the drawing
 * to the shared bindHelper. The author name and the selection state are asked of the callback at
 * each bind.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.messenger.message.MessageModel
import ru.kingdom.R

/**
 * Bubble and sticker messages. A tap or a long tap reaches the callback with the message.
 */
class MessageDelegate(
        context: Context,
        private val bindHelper: MessageBindHelper,
        private val callback: Callback
) : AbstractAdapterDelegate<MessageModel, Any, MessageBindHelper.Holder>() {

    interface Callback {
        fun onMessageClick(message: MessageModel)
        fun onMessageLongClick(message: MessageModel)
        fun isMessageSelected(message: MessageModel): Boolean
        fun getAuthorName(authorId: Long): String?
    }

    private val inflater = LayoutInflater.from(context)

    /**
     * MessageModels that are neither bubble nor sticker, and items of other types, are left for
     * other delegates of the adapter.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
            item is MessageModel && (item.isBubbleMessage || item.isStickerMessage)

    override fun onCreateViewHolder(parent: ViewGroup): MessageBindHelper.Holder =
            MessageBindHelper.Holder(inflater.inflate(R.layout.item_message, parent, false))

    override fun onBindViewHolder(holder: MessageBindHelper.Holder, item: MessageModel, payloads: MutableList<Any>) {
        // Name and selection are read afresh on every bind, so a row shows a changed selection
        // only once the adapter rebinds it.
        bindHelper.bind(holder, item, callback.getAuthorName(item.authorId), callback.isMessageSelected(item))
        // Listeners are set again on each bind so they capture this item, not the one the recycled
        // holder showed before.
        holder.bubble.setOnClickListener { callback.onMessageClick(item) }
        holder.bubble.setOnLongClickListener {
            callback.onMessageLongClick(item)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }
}
