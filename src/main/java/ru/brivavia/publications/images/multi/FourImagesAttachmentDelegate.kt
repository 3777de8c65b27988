/*
 * Shows a publication attachment of exactly four files as a grid of four image views, each with
 * its own video badge. isForViewType claims the item, onCreateViewHolder inflates the layout and
 * sets up the click listeners once per holder, and onBindViewHolder stores the list in the holder
 * and loads each image through the ImageBinder. A tap sends the bound list and the tapped position
 * to the callback, so a bind must set the holder's files before any tap is handled.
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
 * Делегат для отображения четырёх картинок вложения.
 */
internal class FourImagesAttachmentDelegate<T>(context: Context,
                                               private val imageBinder: ImageBinder,
                                               private val imageAttachmentPathExtractor: ImageUriExtractor<in T>,
                                               private val callback: (List<T>, Int) -> Unit)
    : AbsListItemAdapterDelegate<List<T>, Any, FourImagesAttachmentDelegate.Holder<T>>() {

    /**
     * Built once from the constructor context and reused for every holder this delegate creates.
     */
    private var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Claims only lists of exactly four elements, so a three-file list returns false here; element
     * types are not checked, and the later List<T> cast rests on this size test alone.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
            ((item is List<*>) && (item.size == 4))

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        return Holder(inflater.inflate(R.layout.publication_item_images_four, parent, false), callback)
    }

    /**
     * Reading indexes 0 to 3 directly stays in bounds only because isForViewType admitted a list
     * of size four.
     */
    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        holder.files = item
        // Each badge is visible only when the file at the same position is VIDEO and is set to
        // GONE otherwise, so a recycled holder never keeps an old badge.
        holder.ivOverlayOne.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTwo.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayThree.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayFour.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        with(imageBinder) {
            // Positions 0, 1 and 2 map to the first three views, and any other value, here only 3,
            // maps to the fourth.
            fun imageBinding(i: Int) = when (i) {
                0 -> holder.ivImageOne
                1 -> holder.ivImageTwo
                2 -> holder.ivImageThree
                else -> holder.ivImageFour
            }

            for (i in 0..3) {
                val imageView = imageBinding(i)
                // Resets the view to the placeholder drawable before bind, so a recycled holder
                // does not keep the previous item's picture.
                imageView.setImageResource(R.drawable.ic_placeholder)

                val image = imageAttachmentPathExtractor.extractUri(item[i], Size.LARGE)
                // The preview uses the EXTRA_SMALL URI and falls back to SMALL only when
                // EXTRA_SMALL is null.
                var placeholder = imageAttachmentPathExtractor.extractUri(item[i], Size.SMALL)
                placeholder = imageAttachmentPathExtractor.extractUri(item[i], Size.EXTRA_SMALL)
                        ?: placeholder

                bind(imageView, image, placeholder)
            }
        }
    }

    class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val ivImageOne = itemView.findViewById(R.id.ivImageOne) as ImageView
        val ivImageTwo = itemView.findViewById(R.id.ivImageTwo) as ImageView
        val ivImageThree = itemView.findViewById(R.id.ivImageThree) as ImageView
        val ivImageFour = itemView.findViewById(R.id.ivImageFour) as ImageView

        val ivOverlayOne = itemView.findViewById(R.id.ivOverlay1) as ImageView
        val ivOverlayTwo = itemView.findViewById(R.id.ivOverlay2) as ImageView
        val ivOverlayThree = itemView.findViewById(R.id.ivOverlay3) as ImageView
        val ivOverlayFour = itemView.findViewById(R.id.ivOverlay4) as ImageView

        /**
         * Replaced on every bind and read by the listeners at click time, so a tap reports the
         * holder's current item.
         */
        lateinit var files: List<T>

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // After an accepted tap, more taps on this image are ignored until
                // DEFAULT_DELAY_MS has passed and the posted runnable resets the flag; each image
                // has its own flag, so taps on different images can all fire.
                var notClicked = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        // Sends the whole list with this view's index, and the callback picks the
                        // file from them.
                        callback(files, 0)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                var notClicked = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 1)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                var notClicked = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 2)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                var notClicked = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 3)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }
}
