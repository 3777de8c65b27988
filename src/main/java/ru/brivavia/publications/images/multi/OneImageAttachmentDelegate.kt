/*
 * Shows a publication attachment of exactly one file as a single image view with a video badge.
 * isForViewType accepts only lists of one element, onCreateViewHolder inflates the layout and sets
 * up a debounced click listener, and onBindViewHolder stores the list in the holder, sets the
 * badge and loads the image.
 */
package ru.brivavia.publications.images.multi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.publications.images.ContentType
import ru.brivavia.publications.images.ImageBinder
import ru.brivavia.publications.images.ImageUriExtractor
import ru.brivavia.publications.images.Size
import ru.kingdom.R

/**
 * Делегат для отображения одной картинки вложения.
 */
internal class OneImageAttachmentDelegate<T>(context: Context,
                                             private val imageBinder: ImageBinder,
                                             private val imageAttachmentPathExtractor: ImageUriExtractor<in T>,
                                             private val callback: (List<T>, Int) -> Unit)
    : AbsListItemAdapterDelegate<List<T>, Any, OneImageAttachmentDelegate.Holder<T>>() {
    private var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Only a list of size one passes, so item[0] is always present in onBindViewHolder.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
            ((item is List<*>) && (item.size == 1))

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        return Holder(inflater.inflate(R.layout.publication_item_images_one, parent, false), callback)
    }

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        holder.files = item
        with(imageBinder) {
            val file = item[0]
            // Set before bind so a recycled holder does not keep the previous picture.
            holder.ivImageOne.setImageResource(R.drawable.ic_placeholder)

            // The badge shows only for VIDEO content and is set to GONE otherwise, so no old state
            // carries over.
            holder.ivOverlayOne.visibility =
                if (imageAttachmentPathExtractor.getContentType(file) == ContentType.VIDEO) View.VISIBLE else View.GONE

            val image = imageAttachmentPathExtractor.extractUri(file, Size.LARGE)
            // EXTRA_SMALL is used as the preview whenever it is non-null, and SMALL is used only
            // when it is null.
            var placeholder = imageAttachmentPathExtractor.extractUri(file, Size.SMALL)
            placeholder = imageAttachmentPathExtractor.extractUri(file, Size.EXTRA_SMALL)
                    ?: placeholder

            bind(holder.ivImageOne, image, placeholder)
        }
    }

    class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val ivImageOne = itemView.findViewById(R.id.ivImageOne) as ImageView
        val ivOverlayOne = itemView.findViewById(R.id.ivOverlay1) as ImageView
        /**
         * Set on each bind and read by the click listener. A tap before the first bind would read
         * this lateinit before it is set and throw.
         */
        lateinit var files: List<T>

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // Blocks more taps until DEFAULT_DELAY_MS after the last accepted one, when the
                // posted runnable resets the flag.
                var notClicked = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        // Sends the full list with index 0, the only position in this layout.
                        callback(files, 0)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }
}
