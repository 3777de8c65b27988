/*
 * Shows a list item made of exactly three attachments as a three-image row of an adapter-delegates
 * adapter. isForViewType claims lists of size three and onCreateViewHolder inflates the layout
 * into a Holder whose click listeners are wired once. onBindViewHolder stores the list in the
 * holder, toggles a video overlay per slot and gives the ImageBinder each slot's large and
 * thumbnail URIs. A tap passes the whole bound list and the tapped index (0, 1 or 2) to the
 * callback.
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

class ThreeImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageUriExtractor: ImageUriExtractor<in T>,
    private val callback: ((files: List<T>, position: Int) -> Unit)
) : AbsListItemAdapterDelegate<List<T>, Any, ThreeImagesAttachmentDelegate.Holder<T>>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only the size is tested, not the element type: any List of exactly three items is claimed
     * here, and other sizes return false.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return (item is List<*>) && item.size == 3
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        val view = inflater.inflate(R.layout.publication_item_images_three, parent, false)
        return Holder(view, callback)
    }

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // Stored first so the listeners, built once in Holder, report the list this row shows now
        // rather than one from an earlier binding.
        holder.files = item

        // Each overlay is set to VISIBLE or GONE on every bind, because a reused holder may still
        // carry a previous item's overlay state.
        holder.ivOverlayOne.visibility =
            if (imageUriExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTwo.visibility =
            if (imageUriExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayThree.visibility =
            if (imageUriExtractor.getContentType(item[2]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        for (i in 0..2) {
            val imageView: ImageView = imageViewAt(holder, i)
            imageView.setImageResource(R.drawable.ic_placeholder)
            val largeUrl = imageUriExtractor.extractUri(item[i], Size.LARGE)
            val small = imageUriExtractor.extractUri(item[i], Size.SMALL)
            // Falls back to the SMALL URI when no EXTRA_SMALL one exists; if both are null, the
            // binder gets a null thumbnail.
            val thumb = imageUriExtractor.extractUri(item[i], Size.EXTRA_SMALL) ?: small
            imageBinder.bind(imageView, largeUrl, thumb)
        }
    }

    /**
     * Index 0 and 1 map to the first two views; any other index, 2 included, yields the third.
     */
    private fun <T> imageViewAt(holder: Holder<T>, i: Int) = when (i) {
        0 -> holder.ivImageOne
        1 -> holder.ivImageTwo
        else -> holder.ivImageThree
    }

    class Holder<T>(itemView: View, callback: (files: List<T>, position: Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Must be assigned by onBindViewHolder before a tap reaches a listener, since reading an
         * unassigned lateinit throws.
         */
        lateinit var files: List<T>
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                private val delay = ViewCompatUtils.DEFAULT_DELAY_MS
                // Each slot has its own flag, so a tap on one image never blocks another; a repeat
                // tap on the same image within the delay is dropped.
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 0)
                        // Re-arms the listener after DEFAULT_DELAY_MS, posted to the view's
                        // message queue.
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
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private val delay = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 2)
                        view.postDelayed({ notClicked = true }, delay)
                    }
                }
            })
        }
    }
}
