/*
 * Shows a list item made of exactly two attachments as a two-image row, working like the
 * three-image delegate with two slots. The holder keeps the bound list, each bind sets both video
 * overlays and hands both image URIs to the ImageBinder, and a tap reports the list and slot index
 * 0 or 1 to the callback.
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

class TwoImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageUriExtractor: ImageUriExtractor<in T>,
    private val callback: ((files: List<T>, position: Int) -> Unit)
) : AbsListItemAdapterDelegate<List<T>, Any, TwoImagesAttachmentDelegate.Holder<T>>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Only the size is checked: a List of two items of any type matches, while sizes 1 or 3
        // return false.
        return (item is List<*>) && item.size == 2
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        val view = inflater.inflate(R.layout.publication_item_images_two, parent, false)
        return Holder<T>(view, callback)
    }

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // Assigned before any view work so both click listeners read the list of the current
        // binding.
        holder.files = item
        // Both branches are set on every bind because holders are reused across items.
        holder.ivOverlayOne.visibility =
            if (imageUriExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTwo.visibility =
            if (imageUriExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        for (i in 0..1) {
            val imageView: ImageView = imageViewAt(holder, i)
            // Clears any picture left from this holder's earlier item while the binder loads the
            // new one.
            imageView.setImageResource(R.drawable.ic_placeholder)
            val largeUrl = imageUriExtractor.extractUri(item[i], Size.LARGE)
            val small = imageUriExtractor.extractUri(item[i], Size.SMALL)
            // The EXTRA_SMALL URI is preferred as the thumbnail; when it is null, SMALL is used,
            // and a null SMALL leaves the thumbnail null.
            val thumb = imageUriExtractor.extractUri(item[i], Size.EXTRA_SMALL) ?: small
            imageBinder.bind(imageView, largeUrl, thumb)
        }
    }

    /**
     * Any index other than 0 gives the second view.
     */
    private fun <T> imageViewAt(holder: Holder<T>, i: Int) = if(i == 0) holder.ivImageOne else holder.ivImageTwo

    class Holder<T>(itemView: View, callback: (files: List<T>, position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        /**
         * Read by the listeners, so a tap before the first bind finds it unassigned and throws.
         */
        lateinit var files: List<T>
        val ivImageOne: ImageView = itemView.findViewById(ru.brivavia.app.R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(ru.brivavia.app.R.id.ivImageTwo)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {

                private val delay = ViewCompatUtils.DEFAULT_DELAY_MS

                // Cleared on a tap and set again after the delay, so quick double taps on one
                // image invoke the callback once; the other image has its own flag.
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 0)
                        // The reset runs later on the view's queue, not inside this click.
                        view.postDelayed({ notClicked = true }, delay)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {

                private val delay = ViewCompatUtils.DEFAULT_DELAY_MS

                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 1)
                        view.postDelayed({ notClicked = true }, delay)
                    }
                }
            })
        }
    }

}
