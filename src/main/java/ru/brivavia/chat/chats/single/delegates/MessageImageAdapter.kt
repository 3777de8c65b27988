/*
 * Shows image attachments as a list of thumbnails in a RecyclerView, with one row per Attachment,
 * and loads each image's large URL through Fresco. onCreateViewHolder inflates a row and attaches
 * a click listener that reports the clicked attachment and its position to the optional callback.
 * onBindViewHolder chooses the loading path from the form of the URL. FileHolder looks up the
 * drawee view once, so each bind reuses it.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.File
import java.lang.ref.WeakReference

import ru.brivavia.base.BaseAdapter
import ru.brivavia.publications.Attachment
import ru.kingdom.R

import timber.log.Timber

open class MessageImageAdapter(context: Context, private val callback: MessageImageAdapter.Callback?) :
        BaseAdapter<Attachment, MessageImageAdapter.FileHolder>() {

    interface Callback {
        fun onImageClick(attachment: Attachment, position: Int)
    }

    protected val inflater: LayoutInflater = LayoutInflater.from(context)

    protected val context: WeakReference<Context> = WeakReference(context)
    /**
     * The attachment dimension is converted to pixels and truncated to an Int, then used as both
     * the width and the height when resizing local files.
     */
    private val imageSize: Int = context.resources.getDimension(R.dimen.attachment_image_size).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val view = inflater.inflate(R.layout.item_message_attach_image, parent, false)
        val holder = FileHolder(view)
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the holder is created, because
            // the holder is reused for other items; NO_POSITION means the row is being removed or
            // laid out, so the click is ignored.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            callback?.onImageClick(items[position], position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val item = items[position]
        // Binding requires every item to have an image with a large URL; a missing one throws a
        // NullPointerException.
        val image = item.image!!
        Timber.i("Image url: ${image.urlLarge}")
        val url = image.urlLarge!!
        // Absolute paths are local files, everything else is loaded as a URI
        if (url.startsWith("/")) {
            // Local files are decoded with resize options of imageSize by imageSize, not at their
            // full size.
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(url)))
                    .setResizeOptions(ResizeOptions(imageSize, imageSize))
                    .build()
            // Passing the holder's old controller lets Fresco reuse it when a recycled holder is
            // bound again.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.sdvPhoto.controller)
                    .setImageRequest(request)
                    .build()
            holder.sdvPhoto.controller = controller
        } else {
            Timber.i("Loading here")
            holder.sdvPhoto.setImageURI(url)
        }
    }

    class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var sdvPhoto: SimpleDraweeView = itemView.findViewById<View>(R.id.ivImageOne) as SimpleDraweeView

    }
}
