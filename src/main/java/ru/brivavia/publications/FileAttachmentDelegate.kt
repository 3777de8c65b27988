/*
 * Shows Attachment rows in a RecyclerView list of mixed item types, using the AdapterDelegates
 * library. Each row shows the attachment's name, its size as readable text, and an icon chosen
 * from its type. A tap on the row or on its delete icon passes the holder's adapter position to
 * the matching constructor callback. At bind time, isFromEditActivity decides whether the row
 * loses its padding and shows the delete icon.
 */
package ru.brivavia.publications

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.kingdom.R

class FileAttachmentDelegate(val context: Context,
                             private val callback: (position: Int) -> Unit,
                             val isFromEditActivity: Boolean = false,
                             private val deleteCallback: ((position: Int) -> Unit)? = null) :
        AbsListItemAdapterDelegate<Attachment, Any, FileAttachmentDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    /**
     * Only Attachment instances claim this view type, so other item classes in the same list fall
     * to other delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Attachment

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val layoutView = inflater.inflate(R.layout.item_publication_attachment_file, parent, false)
        // Listeners are set once per holder, not on every bind, and read adapterPosition when the
        // click happens, so a recycled holder reports the row it currently shows.
        return Holder(layoutView).apply {
            itemView.onClick {
                callback.invoke(this.adapterPosition)
            }
            ivDelete.onClick {
                // When deleteCallback is null, the tap on the delete icon does nothing.
                deleteCallback?.invoke(this.adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: Attachment, holder: Holder, payloads: MutableList<Any>) {
        holder.tvAttachmentName.text = item.name
        // Formatter turns the byte count into a short string with a unit, formatted for the
        // context's locale.
        holder.tvFormatAndSize.text = Formatter.formatFileSize(context, item.size)
        // Only the edit case touches padding and the delete icon's visibility; otherwise the row
        // keeps the values from the inflated layout.
        if (isFromEditActivity) {
            holder.llGround.setPadding(0, 0, 0, 0)
            holder.ivDelete.visibility = View.VISIBLE
        }
        // The checks run top to bottom and the first match wins, so a type matching both the
        // archive and PDF checks gets the zip icon. Video and music share one icon, and any type
        // matching none of the checks gets the txt icon.
        val drawableId = when {
            AttachmentRouter.isWordType(item.type) -> R.drawable.ic_attachment_type_doc
            AttachmentRouter.isArchivesType(item.type) -> R.drawable.ic_attachment_type_zip
            AttachmentRouter.isPDFType(item.type) -> R.drawable.ic_attachment_type_pdf
            AttachmentRouter.isTableType(item.type) -> R.drawable.ic_attachment_type_xls
            AttachmentRouter.isVideoType(item.type) ||
                    AttachmentRouter.isMusicType(item.type) -> R.drawable.ic_attachment_type_mp3
            else -> R.drawable.ic_attachment_type_txt
        }
        holder.ivFile.setImageResource(drawableId)
    }

    /**
     * Finds the row's views once when the holder is created, so binding only assigns values. Each
     * cast throws if the layout has no view with that id or the view is of another type.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAttachmentName = itemView.findViewById(R.id.tvAttachmentName) as TextView
        val tvFormatAndSize = itemView.findViewById(R.id.tvFormatAndSize) as TextView
        val llGround = itemView.findViewById(R.id.llGround) as LinearLayout
        val ivDelete = itemView.findViewById(R.id.ivDelete) as ImageView
        val ivFile = itemView.findViewById(R.id.ivFile) as ImageView
    }

}
