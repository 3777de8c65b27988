/*
 * Binds ChatModel rows in a DelegationAdapter whose items are of type Any. It keeps no per-row
 * state: unread marks, selection and clicks all come from the callback on each bind. Labels for
 * stickers and attachments are read from resources once, at construction.
 */
package ru.brivavia.chat.chats.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.messenger.ChatModel
import ru.brivavia.utils.StringUtils
import ru.brivavia.utils.helpers.CompositeImageHelper
import ru.brivavia.utils.helpers.CompositeImageView
import ru.kingdom.R

/**
 * A chat row: its picture, title and last message, a mark when it has unread messages, and a
 * check box when the list picks chats.
 */
class ChatDelegate(
        context: Context,
        private val compositeImageHelper: CompositeImageHelper,
        private val selfUserId: Long,
        private val callback: Callback
) : AbstractAdapterDelegate<ChatModel, Any, ChatDelegate.Holder>() {

    interface Callback {
        fun onChatClick(chat: ChatModel)
        fun isUnread(chat: ChatModel): Boolean
        /**
         * Null when the list does not pick chats, so no check box shows.
         */
        fun isChecked(chat: ChatModel): Boolean?
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cbSelected: CheckBox = itemView.findViewById(R.id.cbSelected)
        val civAvatar: CompositeImageView = itemView.findViewById(R.id.civChatAvatar)
        val tvTitle: TextView = itemView.findViewById(R.id.tvChatTitle)
        val tvLastMessage: TextView = itemView.findViewById(R.id.tvLastMessage)
        val ivUnread: ImageView = itemView.findViewById(R.id.ivUnread)
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * Read once here, so a later locale change does not reach rows bound afterwards.
     */
    private val stickerText = context.getString(R.string.chat_sticker)
    private val attachmentText = context.getString(R.string.chat_attachment)

    /**
     * Claims every ChatModel item in the list, whatever its position.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean = item is ChatModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder =
            Holder(inflater.inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: Holder, item: ChatModel, payloads: MutableList<Any>) {
        // The helper receives the photo, the users and selfUserId.
        compositeImageHelper.showChatImage(holder.civAvatar, item.photo, item.users, selfUserId)
        holder.tvTitle.text = item.title
        val last = item.lastMessage
        // Checked in order: no last message gives an empty line, then a sticker label, then the
        // attachment label for blank text with files. Otherwise the HTML is stripped and trimmed.
        // For example, blank text with 2 files shows the attachment label; blank text without
        // files shows an empty line.
        holder.tvLastMessage.text = when {
            last == null -> ""
            last.isStickerMessage -> stickerText
            last.message.isBlank() && !last.files.isNullOrEmpty() -> attachmentText
            else -> StringUtils.fromHtmlCompat(last.message).toString().trim()
        }
        holder.ivUnread.visibility = if (callback.isUnread(item)) View.VISIBLE else View.GONE
        val checked = callback.isChecked(item)
        holder.cbSelected.visibility = if (checked == null) View.GONE else View.VISIBLE
        // Reset on every bind so a recycled row does not keep the previous chat's check.
        holder.cbSelected.isChecked = checked ?: false
        // Re-set on every bind so a recycled row opens the chat it now shows.
        holder.itemView.setOnClickListener { callback.onChatClick(item) }
    }
}
