/*
 * Displays an Attachment as an image tile inside a publication, with an overlay icon when the
 * attachment is a video. Images load through ImageLoader with a large URL and an ultra-small
 * thumbnail, both taken from the image if present and otherwise from the video preview. A tap
 * anywhere on the tile reports the holder's adapter position, read at tap time, to the callback.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.kingdom.R

class MediaAttachmentDelegate(
    context: Context,
    private val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<Attachment, Any, MediaAttachmentDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)
    /**
     * This is built once per delegate and shared as the placeholder for every tile it binds.
     */
    private val placeholder = CollagePlaceholderCreator.create(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Attachment
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(
            R.layout.item_publication_attachment_image,
            parent,
            false
        )
        val holder = Holder(view)
        holder.itemView.onClick {
            callback(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: Attachment, holder: Holder, payloads: MutableList<Any>) {
        // If image is null, both URLs come from videoPreview. If both image and videoPreview are
        // null, null URLs are passed to the loader.
        ImageLoader.loadWithTokenAndThumbnail(
            holder.ivImage,
            item.image?.urlLarge ?: item.videoPreview?.urlLarge,
            placeholder,
            item.image?.urlUltrasmall ?: item.videoPreview?.urlUltrasmall
        )
        // Overlay visibility is reset on every bind, so recycled holders match the current item's
        // isVideo result.
        when (item.isVideo()) {
            true -> holder.ivOverlay.visibility = View.VISIBLE
            false -> holder.ivOverlay.visibility = View.GONE
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage) as ImageView
        val ivOverlay: ImageView = itemView.findViewById(R.id.ivOverlay) as ImageView
    }
}
