/*
 * Renders a list item that is a list of exactly five attachments in a five-image layout.
 * onCreateViewHolder inflates the layout and passes the click callback to Holder. onBindViewHolder
 * stores the list on the holder, shows or hides a video overlay for each slot, and then binds each
 * image with a large URI plus a preview URI through ImageBinder. Holder's click listeners read the
 * stored list when a click happens and pass it to the callback with the slot index 0 to 4. Each
 * listener ignores repeat taps until DEFAULT_DELAY_MS has passed.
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
 * Because the extractor is ImageUriExtractor<in T>, an extractor written for any supertype of T
 * can be passed in.
 */
internal class FiveImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<in T>,
    private val callback: (List<T>, Int) -> Unit
) : AbsListItemAdapterDelegate<List<T>, Any, FiveImagesAttachmentDelegate.Holder<T>>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Matching checks only the size, not the element type. A list of 5 elements is claimed
        // here, while lists of 4 or 6 fall through to other delegates.
        return item is List<*> && item.size == 5
    }

    override fun onCreateViewHolder(parent: ViewGroup) = Holder(
        inflater.inflate(R.layout.publication_item_images_five, parent, false),
        callback
    )

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // The listeners read this property at click time, so after a recycled holder is rebound,
        // its clicks report the new list.
        holder.files = item

        // Each slot's overlay is set on every bind, either VISIBLE or GONE. This stops a recycled
        // holder from keeping the video overlay of an earlier item.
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

        (0..4).forEach { position ->
            val imageView = imageViewAt(holder, position)
            // The placeholder is set first so that a reused view doesn't show its old image while
            // the binder loads the new one.
            imageView.setImageResource(R.drawable.ic_placeholder)
            val uri = imageAttachmentPathExtractor.extractUri(item[position], Size.LARGE)
            var previewUri = imageAttachmentPathExtractor.extractUri(item[position], Size.SMALL)
            val lowQualityPreviewStub = imageAttachmentPathExtractor.extractUri(item[position], Size.EXTRA_SMALL)
            // The EXTRA_SMALL URI wins when it is non-null. If it is null, the SMALL URI stays as
            // the preview.
            if (lowQualityPreviewStub != null) previewUri = lowQualityPreviewStub
            imageBinder.bind(imageView, uri, previewUri)
        }
    }

    /**
     * Positions 0 to 3 map to their own views, and any other value maps to the fifth view. Bind
     * only ever passes 0 to 4.
     */
    private fun imageViewAt(holder: Holder<T>, position: Int): ImageView {
        return when (position) {
            0 -> holder.ivImageOne
            1 -> holder.ivImageTwo
            2 -> holder.ivImageThree
            3 -> holder.ivImageFour
            else -> holder.ivImageFive
        }
    }

    class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        /**
         * This is assigned on each bind before the holder is shown, and it is read by all five
         * click listeners.
         */
        lateinit var files: List<T>

        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivImageFive: ImageView = itemView.findViewById(R.id.ivImageFive)

        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // Each image has its own flag, so tapping two different images in quick succession
                // fires both. A second tap on the same image within DEFAULT_DELAY_MS is dropped.
                private var notClicked = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 0)
                        // The reset is posted on the clicked view, so the flag only clears when
                        // that view's queued runnable runs after the delay.
                        v.postDelayed({ notClicked = true}, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        // The index passed here matches the slot's position in files and in
                        // imageViewAt, which is 1 for the second image.
                        callback(files, 1)
                        v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false

                        // Here the index is 2, which points to the third element of files.
                        callback(files, 2)
                        v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false

                        // Here the index is 3, which points to the fourth element of files.
                        callback(files, 3)
                        v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false

                        // The last slot reports index 4, the final element of the five-item list.
                        callback(files, 4)
                        v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }
}
