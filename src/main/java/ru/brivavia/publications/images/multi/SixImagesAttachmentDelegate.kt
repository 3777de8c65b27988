/*
 * Renders a list item made of exactly six attachments as a six-cell image grid inside a
 * RecyclerView built with adapter delegates. The adapter asks isForViewType whether this delegate
 * applies. onCreateViewHolder inflates the layout and hands the click callback to a Holder.
 * onBindViewHolder stores the list in the holder, shows or hides a video overlay per cell and
 * loads each image through ImageBinder. Tapping a cell sends the whole list and that cell's index
 * to the callback, and each cell ignores repeat taps for a short delay.
 */
package ru.brivavia.publications.images.multi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.publications.images.ContentType
import ru.brivavia.publications.images.ImageBinder
import ru.brivavia.publications.images.ImageUriExtractor
import ru.brivavia.publications.images.Size
import ru.kingdom.R

/**
 * The extractor is declared with in T, so an extractor written for a supertype of T can be passed.
 * The callback receives the full list and an index from 0 to 5 that matches the cell order used in
 * binding.
 */
class SixImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<in T>,
    private val callback: (List<T>, position: Int) -> Unit
) : AbsListItemAdapterDelegate<List<T>, Any, SixImagesAttachmentDelegate.Holder<T>>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Only the runtime type List and the size are checked, not the element type. A list of
        // five or seven items returns false here, and binding later treats the matched item as
        // List<T>.
        return item is List<*> && item.size == 6
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        // Passing parent with attachToRoot false lets the layout use the parent's layout params
        // while RecyclerView attaches the view itself.
        return Holder(inflater.inflate(R.layout.publication_item_images_six, parent, false),callback)
    }

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // This must run on every bind because holders are recycled and the click listeners read
        // files at tap time, so a stale list would report the wrong attachments. Tapping before
        // the first bind would throw, because files is lateinit.
        holder.files = item

        // Both VISIBLE and GONE are set explicitly so a recycled holder never keeps the overlay of
        // a previous video.
        holder.ivOverlayOne.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        holder.ivOverlayTwo.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        holder.ivOverlayThree.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        holder.ivOverlayFour.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        holder.ivOverlayFive.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[4]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        holder.ivOverlaySix.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[5]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        // Index i selects both the ImageView and item[i], so the cell order here must match the
        // indexes sent by the click listeners.
        for (i in 0 until 6) {
            val view = when (i) {
                0 -> holder.ivImageOne
                1 -> holder.ivImageTwo
                2 -> holder.ivImageThree
                3 -> holder.ivImageFour
                4 -> holder.ivImageFive
                else -> holder.ivImageSix
            }
            // The placeholder is set before loading so a recycled cell does not show the previous
            // item's picture while the new one loads.
            view.setImageResource(R.drawable.ic_placeholder)
            val bigUrl = imageAttachmentPathExtractor.extractUri(item[i], Size.LARGE)
            val smallUrl = imageAttachmentPathExtractor.extractUri(item[i], Size.SMALL)
            val extraSmallUrl = imageAttachmentPathExtractor.extractUri(item[i], Size.EXTRA_SMALL)
            // Prefer the extra small preview, fall back to the small one
            imageBinder.bind(view, bigUrl, extraSmallUrl ?: smallUrl)
        }
    }

    class Holder<T>(itemView: View, callback: (List<T>, position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set in onBindViewHolder and read by every click listener.
         */
        lateinit var files: List<T>

        /**
         * Views are looked up once per holder, not on each bind.
         */
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivImageFive: ImageView = itemView.findViewById(R.id.ivImageFive)
        val ivImageSix: ImageView = itemView.findViewById(R.id.ivImageSix)

        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)
        val ivOverlaySix: ImageView = itemView.findViewById(R.id.ivOverlay6)

        init {
            // Each listener ignores further clicks until delayMs has passed
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // Each listener keeps its own delay and flag, so a pause on one cell does not
                // block taps on another.
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 0)
                        // The flag is reset through the view's message queue after delayMs, so
                        // taps during that window are dropped rather than queued.
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })

            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 1)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })

            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 2)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })

            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 3)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })

            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 4)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })

            // The last cell follows the same pattern and reports index 5, matching item[5] in
            // binding.
            ivImageSix.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 5)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
        }
    }
}
