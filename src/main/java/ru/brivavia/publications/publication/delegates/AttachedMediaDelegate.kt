/*
 * Renders each Uri item as a removable photo or video tile in a delegate-based RecyclerView
 * adapter. Views are inflated and click handlers attached once per holder. Binding then asks the
 * ImageUriExtractor for the content type and for preview Uris at several sizes, and hands them to
 * the ImageBinder. Two callbacks report the tapped row's adapter position, one for the remove icon
 * and one for opening the tile.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import io.reactivex.disposables.Disposable

import org.jetbrains.anko.onClick

import ru.brivavia.publications.images.ContentType
import ru.brivavia.publications.images.ImageBinder
import ru.brivavia.publications.images.ImageUriExtractor
import ru.brivavia.publications.images.Size
import ru.kingdom.R

class AttachedMediaDelegate(
    val context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<Uri>,
    val callback: (Int) -> Unit,
    val callbackOpen: (Int) -> Unit
) :
    AbsListItemAdapterDelegate<Uri, Any, AttachedMediaDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    /**
     * Every Uri in the adapter's list is claimed by this delegate.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Uri
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(
            R.layout.item_attached_photo,
            parent,
            false
        )
        val holder = Holder(view)
        // Both listeners read adapterPosition when tapped instead of capturing it here, because
        // the holder is reused for different rows; during pending layout changes the value can be
        // RecyclerView.NO_POSITION.
        holder.ivRemove.onClick {
            callback(holder.adapterPosition)
        }
        holder.flHolder.onClick {
            callbackOpen(holder.adapterPosition)
        }

        return holder
    }

    override fun onBindViewHolder(item: Uri, holder: Holder, payloads: MutableList<Any>) {
        // This is assigned on every bind, in both branches, so a recycled holder that last showed
        // a video does not keep its overlay for a photo.
        holder.ivOverlayOne.visibility =
            if (imageAttachmentPathExtractor.getContentType(item) == ContentType.VIDEO) View.VISIBLE else View.GONE


        // The LARGE Uri is the main image, and the SMALL and EXTRA_SMALL Uris feed only the
        // thumbnail.
        val uri = imageAttachmentPathExtractor.extractUri(item, Size.LARGE)
        val smallUri = imageAttachmentPathExtractor.extractUri(item, Size.SMALL)
        val extraSmallUri = imageAttachmentPathExtractor.extractUri(item, Size.EXTRA_SMALL)
        // Thumbnail prefers the extra-small preview and falls back to the small one
        val thumbUri = extraSmallUri ?: smallUri

        imageBinder.bind(holder.ivImageOne, uri, thumbUri)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var subscription: Disposable? = null
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne) as ImageView
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1) as ImageView
        val ivRemove: ImageView = itemView.findViewById(R.id.ivRemove) as ImageView
        val flHolder: FrameLayout = itemView.findViewById(R.id.flHolder) as FrameLayout
    }
}
