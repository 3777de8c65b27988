/*
 * Renders a Doc whose documentType is FILE as one row in an adapter-delegate list of mixed Any
 * items. isForViewType claims the item, onCreateViewHolder inflates the row and wires a tap that
 * reports the holder's adapter position to callback, and onBindViewHolder fills the name and a
 * format-and-size line from the Doc's file attachment. bindImage then picks a bundled drawable by
 * attachment type, or loads a thumbnail when the type is an image.
 */
package ru.brivavia.group.docs.delegates

import android.content.Context
import android.text.format.Formatter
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
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.kingdom.R

class GroupFileDelegate(val context: Context,
                        private val callback: (Int) -> Unit) :
    AbsListItemAdapterDelegate<Doc, Any, GroupFileDelegate.Holder>() {

    /**
     * Built once from the constructor context and reused for every row this delegate inflates.
     */
    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
        item is Doc && item.documentType == DocumentType.FILE


    override fun onCreateViewHolder(parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.item_group_doc_file, parent, false)).apply {
            itemView.onClick {
                // adapterPosition is read when the tap fires, not when the holder is made, so it
                // follows the row's current place; while the row is being removed it can be
                // RecyclerView.NO_POSITION.
                callback.invoke(adapterPosition)
            }
        }

    override fun onBindViewHolder(item: Doc, holder: Holder, payloads: MutableList<Any>) {
        // When the Doc has no file, nothing in the holder is set.
        item.file?.apply {
            holder.tvFileName.text = name
            holder.tvFormatAndSize.text = context.getString(R.string.publications_format_and_size,
                type,
                Formatter.formatFileSize(this@GroupFileDelegate.context, size))
            bindImage(this, holder)
        }
    }

    private fun bindImage(item: Attachment, holder: Holder) {
        // null means the attachment is an image and gets a loaded thumbnail instead of a type icon
        val type = when {
            AttachmentRouter.isWordType(item.type) ->
                R.drawable.ic_attachment_type_doc

            AttachmentRouter.isArchivesType(item.type) ->
                R.drawable.ic_attachment_type_zip

            AttachmentRouter.isPDFType(item.type) ->
                R.drawable.ic_attachment_type_pdf

            AttachmentRouter.isTableType(item.type) ->
                R.drawable.ic_attachment_type_xls

            AttachmentRouter.isVideoType(item.type) ->
                R.drawable.ic_attachment_type_mp3


            AttachmentRouter.isMusicType(item.type) ->
                R.drawable.ic_attachment_type_mp3

            AttachmentRouter.isImageType(item.type) ->
                null
            else ->
                R.drawable.ic_attachment_type_txt
        }
        if (type == null) {
            // The small image URL is loaded, with the txt drawable passed to the loader as the
            // fallback image.
            ImageLoader.loadWithTokenAndThumbnail(holder.ivFileImage,
                item.image?.urlSmall,
                ContextCompat.getDrawable(
                    context, R.drawable.ic_attachment_type_txt),
                null)
        }
        else {
            holder.ivFileImage.setImageResource(type)
        }
    }

    /**
     * Looks up the three views once, when the holder is created, so each bind only sets their
     * content.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFileName = itemView.findViewById(R.id.tvFileName) as TextView
        val tvFormatAndSize = itemView.findViewById(R.id.tvFormatAndSize) as TextView
        val ivFileImage = itemView.findViewById(R.id.ivFileImage) as ImageView
    }


}
