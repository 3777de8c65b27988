/*
 * Fills a message row for the holder. bind chooses the side and the bubble colour from the
 * direction and the selection, sets the author line and either a sticker or the text, then
 * bindFiles fills a horizontal row of images or videos plus file links, and formatTime fills the
 * time. Each bind sets the visibility of every part, so a recycled holder does not keep an earlier
 * message's views. Clicks on images, videos and file links all end in
 * callback.onAttachedFileClick.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import org.threeten.bp.format.DateTimeFormatter
import ru.brivavia.chat.extensions.getCorrectDirection
import ru.brivavia.messenger.message.DirectionEnum
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.DateTimeParser
import ru.brivavia.utils.StringUtils
import ru.kingdom.R
import timber.log.Timber

/**
 * Binds a message bubble: its side by the author, the author's name in incoming bubbles, text or
 * sticker, images and videos in rows of their own and other files as links.
 */
class MessageBindHelper(
        private val context: Context,
        private val selfUserId: Long,
        private val callback: Callback
) {

    interface Callback {
        fun onAttachedFileClick(attachment: Attachment)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: LinearLayout = itemView.findViewById(R.id.llMessageRoot)
        val bubble: LinearLayout = itemView.findViewById(R.id.llBubble)
        val tvAuthor: TextView = itemView.findViewById(R.id.tvAuthor)
        val sdvSticker: SimpleDraweeView = itemView.findViewById(R.id.sdvSticker)
        val tvText: TextView = itemView.findViewById(R.id.tvMessageText)
        val rvImages: RecyclerView = itemView.findViewById(R.id.rvMessageImages)
        val llFiles: LinearLayout = itemView.findViewById(R.id.llMessageFiles)
        val tvTime: TextView = itemView.findViewById(R.id.tvMessageTime)
    }

    /**
     * 24-hour hours and minutes only; the date is not shown.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    fun bind(holder: Holder, message: MessageModel, authorName: String?, isSelected: Boolean) {
        val outgoing = message.getCorrectDirection(selfUserId) == DirectionEnum.OUTGOING
        holder.root.gravity = if (outgoing) Gravity.END else Gravity.START
        val background = when {
            // Selection overrides the direction colour.
            isSelected -> R.color.chat_bubble_selected
            outgoing -> R.color.chat_bubble_outgoing
            else -> R.color.chat_bubble_incoming
        }
        holder.bubble.setBackgroundColor(ContextCompat.getColor(context, background))

        // Shown only for incoming messages with a known name; the text is set even while hidden.
        holder.tvAuthor.visibility = if (!outgoing && authorName != null) View.VISIBLE else View.GONE
        holder.tvAuthor.text = authorName

        val sticker = message.sticker
        // A sticker replaces the text, which is hidden and left unset.
        if (sticker != null) {
            holder.sdvSticker.visibility = View.VISIBLE
            holder.sdvSticker.setImageURI(sticker.url)
            holder.tvText.visibility = View.GONE
        } else {
            holder.sdvSticker.visibility = View.GONE
            val text = StringUtils.fromHtmlCompat(message.message)
            // Text that is blank after HTML conversion hides the text view.
            holder.tvText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
            holder.tvText.text = text
        }

        bindFiles(holder, message.files ?: emptyList())
        holder.tvTime.text = formatTime(message.createdAt)
    }

    private fun bindFiles(holder: Holder, files: List<Attachment>) {
        // Images count only with a large URL; the rest go to the links below.
        val images = files.filter { it.isImage() && it.image?.urlLarge != null }
        // One row holds one kind: images when there are any, otherwise videos with previews.
        val videos = if (images.isEmpty()) files.filter { it.isVideo() && it.videoPreview != null } else emptyList()
        // Everything not in the row becomes a link. For example, 2 images, 1 video and 1 document
        // give a row of 2 images and links for the video and the document.
        val others = files - images - videos

        if (images.isEmpty() && videos.isEmpty()) {
            holder.rvImages.visibility = View.GONE
            // Dropping the adapter clears a recycled row's old thumbnails.
            holder.rvImages.adapter = null
        } else {
            holder.rvImages.visibility = View.VISIBLE
            // A new horizontal layout manager is set on every bind that shows the row.
            holder.rvImages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            if (videos.isEmpty()) {
                val adapter = MessageImageAdapter(context, object : MessageImageAdapter.Callback {
                    // The position is ignored; only the attachment goes to the callback.
                    override fun onImageClick(attachment: Attachment, position: Int) = callback.onAttachedFileClick(attachment)
                })
                adapter.addAll(images)
                holder.rvImages.adapter = adapter
            } else {
                // The video adapter gets the outer callback directly.
                val adapter = MessageVideoAdapter(context, callback)
                adapter.addAll(videos)
                holder.rvImages.adapter = adapter
            }
        }

        // Cleared on every bind so links from a recycled row do not pile up.
        holder.llFiles.removeAllViews()
        others.forEach { file ->
            val view = TextView(context)
            view.text = file.name
            view.setTextColor(ContextCompat.getColor(context, R.color.brivavia_blue))
            // The padding is 8 raw pixels, not scaled by screen density.
            view.setPadding(0, 8, 0, 8)
            view.setOnClickListener { callback.onAttachedFileClick(file) }
            holder.llFiles.addView(view)
        }
    }

    /**
     * A createdAt that fails to parse is logged and shown as it is.
     */
    private fun formatTime(createdAt: String): String = try {
        DateTimeParser.parse(createdAt).format(timeFormatter)
    } catch (e: Exception) {
        Timber.w(e)
        createdAt
    }
}
