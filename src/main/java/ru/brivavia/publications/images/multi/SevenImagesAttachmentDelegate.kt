/*
 * Shows a post attachment of exactly seven media items as a fixed grid of seven image views, each
 * with its own video overlay. The adapter delegate claims any seven-element list, inflates one
 * layout per holder and, on each bind, stores the list in the holder, toggles the overlays and
 * hands each view to the image binder with a large and a thumbnail URI. The holder wires its click
 * listeners once at construction, and they read whatever list was bound last. Taps go to the
 * shared callback with the whole list and the tapped position.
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
 * Adapter delegate whose extractor supplies each item's content type and per-size URIs, and whose
 * callback receives the bound list plus the index of the tapped image.
 */
internal class SevenImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<T>,
    private val callback: (List<T>, Int) -> Unit
) : AbsListItemAdapterDelegate<List<T>, Any, SevenImagesAttachmentDelegate.Holder<T>>() {
    /**
     * Created once from the constructor context and reused for every holder this delegate
     * inflates.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The match is decided by size alone, so any list of exactly seven entries is routed here,
     * while lists of six or eight are not.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean = item is List<*> && item.size == 7

    /**
     * Inflating with the parent but attachToRoot false lets the layout's params resolve against
     * the RecyclerView, which attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> = Holder(inflater.inflate(R.layout.publication_item_images_seven, parent, false), callback)

    override fun onBindViewHolder(
        item: List<T>,
        holder: Holder<T>,
        payloads: MutableList<Any>
    ) {
        // Must be assigned before any click reaches the listeners, because reading an unassigned
        // lateinit property throws.
        holder.files = item
        val imageBinder = this.imageBinder

        // Overlays are set on every bind, not only shown for videos, so a recycled holder does not
        // keep the previous item's visibility; any type other than VIDEO gives GONE.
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
        holder.ivOverlaySeven.visibility =
            if (imageAttachmentPathExtractor.getContentType(item[6]) == ContentType.VIDEO) View.VISIBLE else View.GONE

        // Indices 0..6 line up one-to-one with the seven image views returned by imageViewAt.
        for (i in 0..6) {
            val view = imageViewAt(holder, i)
            // Each view is first reset to the placeholder so it starts from a known image instead
            // of the one from its previous item.
            view.setImageResource(R.drawable.ic_placeholder)
            val large = imageAttachmentPathExtractor.extractUri(item[i], Size.LARGE)
            var small = imageAttachmentPathExtractor.extractUri(item[i], Size.SMALL)
            // Prefer the extra-small thumbnail, fall back to the small one
            val thumbnail = imageAttachmentPathExtractor.extractUri(item[i], Size.EXTRA_SMALL) ?: small
            // For example, if the EXTRA_SMALL URI is null and the SMALL one exists, the small URI
            // becomes the thumbnail; if both are null, the binder gets a null thumbnail.
            imageBinder.bind(view, large, thumbnail)
        }
    }

    /**
     * Declares its own T, separate from the class's T; indices 0 to 5 map directly, and every
     * other value, 6 included, falls through to the seventh view.
     */
    private fun <T> imageViewAt(
        holder: Holder<T>,
        i: Int
    ): ImageView {
        return when (i) {
            0 -> holder.ivImageOne
            1 -> holder.ivImageTwo
            2 -> holder.ivImageThree
            3 -> holder.ivImageFour
            4 -> holder.ivImageFive
            5 -> holder.ivImageSix
            else -> holder.ivImageSeven
        }
    }

    /**
     * Looks up all fourteen views once at construction; the callback is captured only by the click
     * listeners and not kept as a property.
     */
    internal class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivImageFive: ImageView = itemView.findViewById(R.id.ivImageFive)
        val ivImageSix: ImageView = itemView.findViewById(R.id.ivImageSix)
        val ivImageSeven: ImageView = itemView.findViewById(R.id.ivImageSeven)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)
        val ivOverlaySix: ImageView = itemView.findViewById(R.id.ivOverlay6)
        val ivOverlaySeven: ImageView = itemView.findViewById(R.id.ivOverlay7)
        /**
         * Replaced on every bind, so one listener set serves each item this holder shows over its
         * lifetime.
         */
        lateinit var files: List<T>

        init {
            // Each listener ignores further clicks until delayMs has passed
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // Each listener keeps its own delay and flag, so the debounce is per image: a tap
                // on one image does not block a tap on another.
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 0)
                        // The flag is cleared by a runnable posted on the clicked view; two taps
                        // on the first image within delayMs produce a single callback(files, 0).
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 1)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 2)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 3)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 4)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            ivImageSix.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 5)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            ivImageSeven.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // Index 6 here matches item[6], whose overlay and image were bound to this
                        // same view.
                        callback(files, 6)
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
        }
    }

}
