/*
 * Shows video attachments as preview thumbnails in a RecyclerView, using the same row layout as
 * image attachments but with an overlay view shown on top. A click passes the attachment to the
 * callback's onAttachedFileClick. Binding loads the preview's large URL through ImageLoader, with
 * a placeholder that the adapter builds once.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import java.lang.ref.WeakReference

import ru.brivavia.base.BaseAdapter
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.kingdom.R

import timber.log.Timber

open class MessageVideoAdapter(context: Context, private val callback: MessageBindHelper.Callback?) :
        BaseAdapter<Attachment, MessageVideoAdapter.FileHolder>() {

    interface Callback {
        fun onImageClick(attachment: Attachment, position: Int)
    }

    protected val inflater: LayoutInflater = LayoutInflater.from(context)

    protected val context: WeakReference<Context> = WeakReference(context)
    private val imageSize: Int = context.resources.getDimension(R.dimen.attachment_image_size).toInt()
    /**
     * The placeholder is built once for the adapter and shared by every bind, not created again
     * for each row.
     */
    private val placeholder: LayerDrawable = CollagePlaceholderCreator.create(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val view = inflater.inflate(R.layout.item_message_attach_image, parent, false)
        val holder = FileHolder(view)
        holder.itemView.setOnClickListener {
            val position = holder.adapterPosition
            // The position is read at click time because holders are recycled; NO_POSITION, which
            // a row gets while it is being removed, drops the click.
            if (position != RecyclerView.NO_POSITION) callback?.onAttachedFileClick(items[position])
        }
        return holder
    }

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val item = items[position]
        // Every item must have a videoPreview, or this line throws; urlLarge is passed on without
        // a null check.
        val image = item.videoPreview!!
        val url = image.urlLarge
        Timber.i("Image url: %s", image.urlLarge)
        // The overlay is set on every bind, so a recycled holder always shows it.
        holder.ivOverlay.visibility = View.VISIBLE
        ImageLoader.loadWithTokenAndThumbnail(holder.sdvPhoto, url, placeholder, null)
    }

    class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var sdvPhoto: SimpleDraweeView = itemView.findViewById(R.id.ivImageOne)
        var ivOverlay: ImageView = itemView.findViewById(R.id.ivOverlay)

    }

}
