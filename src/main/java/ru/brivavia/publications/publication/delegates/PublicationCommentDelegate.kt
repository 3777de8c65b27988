/*
 * Renders one post comment as a row in an adapter-delegate list. The delegate claims Post.Comment
 * items, inflates the row and attaches debounced click listeners once per holder. On each bind it
 * fills the avatar, name, date, HTML body, reply button, likes and attachments. Clicks pass the
 * holder's current adapter position to Callback, and the host maps that position back to the
 * comment. Attachments are split into media and files, each shown in a nested list owned by the
 * holder.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import timber.log.Timber

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.fromHtmlCompat
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.TextViewUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.LargeLinkMovementMethod
import ru.brivavia.utils.LocaleProvider
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

class PublicationCommentDelegate(val context: Context, internal val callback: Callback
) : AbsListItemAdapterDelegate<Post.Comment, Any, PublicationCommentDelegate.Holder>() {

    /**
     * Created once from the delegate's context and reused for every row.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * Both like icons are loaded once per delegate and shared by all rows; bindLikes switches
     * between them.
     */
    private val vectorLike = DrawableUtils.loadVector(R.drawable.ic_liked_inactive, context)
    private val vectorLikeAct = DrawableUtils.loadVector(R.drawable.ic_liked_active, context)

    internal var hasMoreComments = false
    /**
     * Defaults to -1L until the host sets it; bindReply and LikesProcessor compare it with author
     * ids, so set it before binding.
     */
    internal var myUserId = -1L

    /**
     * Any Post.Comment is claimed, whatever its position.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Post.Comment

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val root = inflater.inflate(R.layout.item_publication_comment, parent, false)
        // Listeners are attached once per holder, not in bind, so recycling never stacks them.
        // They read holder.adapterPosition only at click time, so it matches the row's current
        // place.
        val holder = Holder(root, callback)

        // Each listener ignores further clicks until delayMs has passed
        holder.vgRoot.setOnClickListener(object : View.OnClickListener {
            private val delayMs = ViewCompatUtils.getDEFAULT_DELAY_MS()
            // The flag lives in each listener, so the lock covers one view; a tap on another view
            // of the same row is still reported within the delay.
            private var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    Timber.d(" itemView.onClick")
                    callback.onCommentClick(holder.adapterPosition)
                    // The flag is reset through the view's message queue after delayMs, so this
                    // view accepts clicks again.
                    v.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        holder.tvText.setOnClickListener(object : View.OnClickListener {
            private val delayMs = ViewCompatUtils.getDEFAULT_DELAY_MS()
            private var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    Timber.d(" tvText.onClick")
                    callback.onCommentClick(holder.adapterPosition)
                    v.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        // The likes counter doubles as the like button.
        holder.tvLikesCount.setOnClickListener(object : View.OnClickListener {
            private val delayMs = ViewCompatUtils.getDEFAULT_DELAY_MS()
            private var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    Timber.d(" tvLikesCount.onClick")
                    callback.onCommentLikeClick(holder.adapterPosition)
                    v.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        holder.ivReply.setOnClickListener(object : View.OnClickListener {
            private val delayMs = ViewCompatUtils.getDEFAULT_DELAY_MS()
            private var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    Timber.d(" ivReply.onClick")
                    callback.onReplyClick(holder.adapterPosition)
                    v.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        return holder
    }

    /**
     * Payloads are ignored, so every bind is a full rebind. Each branch sets both the shown and
     * the hidden state, so a recycled row keeps nothing from its previous comment.
     */
    override fun onBindViewHolder(item: Post.Comment, holder: Holder, payloads: MutableList<Any>) {

        // With no photo URL the placeholder is set directly; with a URL the loader receives the
        // same placeholder.
        item.author.photoUrl?.let { ImageLoader.loadAsCircular(holder.ivAvatar, it, R.drawable.bg_members_placeholder) }
            ?: holder.ivAvatar.setImageResource(R.drawable.bg_members_placeholder)

        // Clearing the drawable stops a recycled row from showing another author's overlay.
        item.author.photolayerUrl?.let { ImageLoader.loadAsCircular(holder.ivOverlay, it, null) }
            ?: holder.ivOverlay.setImageDrawable(null)

        holder.tvName.text = item.author.fullName
        holder.tvDate.text = LocaleProvider.getFormattedDate(item.createdAt)

        bindTitle(holder.tvText, item.bodyHtml)
        bindReply(holder.ivReply, item)
        bindLikes(holder, item)
        bindAttachments(holder, item.attachedFiles)
    }

    /**
     * Hides reply on the user's own comments. With myUserId 42 and author id 42 it is GONE; any
     * other id makes it VISIBLE again.
     */
    private fun bindReply(replyView: View, item: Post.Comment) {
        if (item.author.id == myUserId) {
            replyView.visibility = View.GONE
        } else {
            replyView.visibility = View.VISIBLE
        }
    }

    /**
     * Only a null body hides the text; an empty string still shows an empty view. The movement
     * method makes links in the HTML tappable.
     */
    private fun bindTitle(tvTitle: TextView, title: String?) {
        if (title == null) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title.fromHtmlCompat()
            tvTitle.isClickable = true
            tvTitle.movementMethod = LargeLinkMovementMethod.getInstance()
        }
    }

    private fun bindLikes(holder: Holder, item: Post.Comment) {
        val count = item.likes.count
        // A count of 0 or below shows no number, only the icon; 3 shows "3".
        holder.tvLikesCount.text = if (count > 0) count.toString() else null
        val likedByMe = LikesProcessor.isLikedByMe(myUserId, item)
        // Both branches go through getColor, so ThemeManager.getAccentColor must return a color
        // resource id.
        holder.tvLikesCount.setTextColor(getColor(if (likedByMe) ThemeManager.getAccentColor() else R.color.black_26))
        TextViewUtils.setDrawableLeft(
            holder.tvLikesCount,
            if (likedByMe) vectorLikeAct
            else vectorLike
        )
    }

    /**
     * Resolves a color resource against the delegate's context.
     */
    private fun getColor(@ColorRes colorId: Int) = ContextCompat.getColor(context, colorId)

    private fun bindAttachments(holder: Holder, attachedFiles: Post.AttachedFiles?) {
        // Splits attachments. An attachment with an image or a video preview goes to the media
        // list and every other one to files. So [image, pdf, video preview] gives 2 media and 1
        // file. Each nested list is hidden when its part is empty, and both are hidden when
        // attachedFiles is null or empty.
        if (attachedFiles != null && attachedFiles.attachment.isNotEmpty()) {
            val imgs = mutableListOf<Attachment>()
            val files = mutableListOf<Attachment>()
            attachedFiles.attachment.forEach {
                when {
                    it.image != null -> imgs.add(it)
                    it.videoPreview != null -> imgs.add(it)
                    else -> files.add(it)
                }
            }
            if (imgs.isEmpty()) {
                holder.rvImages.visibility = View.GONE
            } else {
                holder.setImagesData(imgs)
                holder.rvImages.visibility = View.VISIBLE
            }
            if (files.isNotEmpty()) {
                holder.setFilesData(files)
                holder.rvFiles.visibility = View.VISIBLE
            } else {
                holder.rvFiles.visibility = View.GONE
            }
        } else {
            holder.rvFiles.visibility = View.GONE
            holder.rvImages.visibility = View.GONE
        }
    }

    /**
     * Owns the row's views and two nested lists, each with its own adapter built in init, so rows
     * never share adapter state.
     */
    class Holder(itemView: View, callback: Callback) : RecyclerView.ViewHolder(itemView) {

        val vgRoot = itemView.findViewById<ViewGroup>(R.id.vgRoot)

        val ivAvatar = itemView.findViewById<ImageView>(R.id.ivAvatar)
        val ivOverlay = itemView.findViewById<ImageView>(R.id.ivPhotolayer)

        val tvName = itemView.findViewById<TextView>(R.id.tvName)
        val tvDate = itemView.findViewById<TextView>(R.id.tvDate)
        val tvText = itemView.findViewById<TextView>(R.id.tvText)
        val ivReply = itemView.findViewById<ImageView>(R.id.ivReply)

        val tvLikesCount = itemView.findViewById<TextView>(R.id.tvLikesCount)

        val rvImages: RecyclerView = itemView.findViewById(R.id.rvImages)
        private val adapterImages: DelegationAdapter = DelegationAdapter()

        val rvFiles: RecyclerView = itemView.findViewById(R.id.rvFiles)
        private val adapterFiles: DelegationAdapter = DelegationAdapter()

        /**
         * Property initializers run before init, so the RecyclerViews and adapters exist by the
         * time they are wired here.
         */
        init {
            initFilesRV(callback)
            initImagesRV(callback)
        }

        private fun initFilesRV(callback: Callback) {
            val context = itemView.context
            rvFiles.layoutManager = LinearLayoutManager(context)
            rvFiles.adapter = adapterFiles
            // The position comes from the nested list, and the attachment is read from
            // adapterFiles.items at click time.
            adapterFiles.delegatesManager
                .addDelegate(FileAttachmentDelegate(context, { pos -> callback.onFileAttachmentClick(adapterFiles.items[pos] as Attachment) }))
        }

        private fun initImagesRV(callback: Callback) {
            val context = itemView.context
            rvImages.layoutManager = LinearLayoutManager(context)
            // Adds a LineDividerDecorator whose Rect reserves 1dp below each media item.
            rvImages.addItemDecoration(
                LineDividerDecorator(
                    0, 1F,
                    Rect(0, 0, 0, DimensionUtils.getDp(1F).toInt())
                )
            )
            rvImages.adapter = adapterImages
            adapterImages.delegatesManager
                .addDelegate(MediaAttachmentDelegate(context) { pos ->
                    with(adapterImages.items as List<Attachment>) {
                        // A click on an item that is being removed reports NO_POSITION, which
                        // would fail get(pos), so it is dropped.
                        if (pos == RecyclerView.NO_POSITION) return@with
                        // Video or audio goes to the file callback as a single attachment. Other
                        // media open the image callback with the whole media list and the tapped
                        // index.
                        if (get(pos).isVideoOrAudio()) {
                            callback.onFileAttachmentClick(get(pos))
                        } else {
                            callback.onImageAttachmentClick(this, pos)
                        }
                    }
                })
        }

        internal fun setFilesData(data: List<Attachment>) {
            // replaceAll is skipped when the new list equals the current one, so rebinding the
            // same attachments leaves the nested list untouched. Equality comes from Attachment's
            // equals.
            if (adapterFiles.items != data) {
                adapterFiles.replaceAll(data)
            }
        }

        internal fun setImagesData(data: List<Attachment>) {
            if (adapterImages.items != data) {
                adapterImages.replaceAll(data)
            }
        }

    }

    /**
     * Implemented by the host. Position arguments are adapter positions in the outer comment list,
     * while onImageAttachmentClick takes an index into the media list it receives.
     */
    interface Callback {
        fun onCommentClick(position: Int)
        fun onCommentUserClick(position: Int)
        fun onCommentLikeClick(position: Int)
        fun onReplyClick(position: Int)
        fun onImageAttachmentClick(images: List<Attachment>, pos: Int)
        fun onFileAttachmentClick(attachment: Attachment)
    }
}
