/*
 * Renders each Post as one row of a RecyclerView list built from adapter delegates. A post can be
 * a plain text, idea, badge, poll, event, announcement or banner, and it can also carry a repost,
 * a link preview, attachments, wikis and cc users. onCreateViewHolder inflates the row and
 * attaches all click listeners once per holder. onBindViewHolder then either rebinds only the vote
 * count, when the votes payload is present, or fills the whole holder. A repost is bound through
 * the same type, attachment and wiki helpers, using the first shared message. The outer post
 * supplies the title, date, voting-block flag and group. Holder owns nested adapters for images,
 * files, poll options and wikis and sends taps to Callback. Whether a ListCallback was given
 * switches the click wiring and the view-more truncation, and myUserId should be set before
 * binding so that likes, the menu and polls reflect the current user.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.textColor
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.temporal.ChronoField
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.fromHtmlCompat
import ru.brivavia.base.extensions.getDp
import ru.brivavia.base.extensions.loadVector
import ru.brivavia.base.extensions.setDrawableLeft
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.PollOptionDelegate
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.images.AttachmentImageUriExtractor
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.brivavia.publications.images.GalleryAdapter
import ru.brivavia.publications.images.ImageWithTokenBinder
import ru.brivavia.publications.images.multi.EightImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.FiveImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.FourImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.NineImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.OneImageAttachmentDelegate
import ru.brivavia.publications.images.multi.SevenImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.SixImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.TenImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.ThreeImagesAttachmentDelegate
import ru.brivavia.publications.images.multi.TwoImagesAttachmentDelegate
import ru.brivavia.publications.publication.delegates.WikiDelegate
import ru.brivavia.utils.LocaleProvider
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R
import timber.log.Timber
import java.util.Locale

/**
 * Adapter delegate for Post rows. The owner must supply a Callback for every action; supplying a
 * ListCallback puts the row into list mode. When isInGroup is true, the "into group" label of the
 * outer post is always hidden.
 */
class PublicationDelegate(
    private val context: Context,
    internal val callback: Callback,
    internal val listCallback: ListCallback? = null,
    private val isInGroup: Boolean = false,
    private val recyclerView: RecyclerView
) : AbsListItemAdapterDelegate<Post, Any, PublicationDelegate.Holder>(), ViewMoreBindHelper.ViewMoreBinder {

    /**
     * True exactly when a ListCallback was passed. The listCallback!! calls in
     * updateViewMoreHelper and openPostFromList run only on paths guarded by this flag.
     */
    private val isListOfPublications = listCallback != null

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Drawables are loaded once per delegate and reused by every holder and every bind, not
     * reloaded per row.
     */
    private val vectorComments = loadVector(R.drawable.ic_feed_comments, context)
    private val vectorLike = loadVector(R.drawable.ic_liked_inactive, context)
    private val vectorLikeAct = loadVector(R.drawable.ic_liked_active, context)
    private val vectorEventCalendar = loadVector(R.drawable.ic_post_calendar, context)
    private val vectorEventTime = loadVector(R.drawable.ic_post_time, context)
    private val vectorEventLocation = loadVector(R.drawable.ic_post_pin, context)

    /**
     * Captured once when the delegate is created. Event dates are compared only by year against
     * this value, to decide whether the year is printed.
     */
    private val now: LocalDateTime = org.threeten.bp.LocalDateTime.now()

    /**
     * German formatter that includes the year. Month names come from LocaleProvider.monthMapDe
     * through appendText rather than from the locale's own month names. It is chosen for events
     * whose year differs from the year in now.
     */
    private val eventFullDateFormatterDe = DateTimeFormatterBuilder()
        .appendPattern("E, ")
        .appendPattern("d. ")
        .appendText(ChronoField.MONTH_OF_YEAR, LocaleProvider.monthMapDe)
        .appendPattern(" yyyy")
        .appendPattern(", HH:mm")
        .toFormatter()
    /**
     * Same German layout as the full formatter but without the year. It is chosen when the event
     * falls in the year captured in now.
     */
    private val eventDateFormatterDe = DateTimeFormatterBuilder()
        .appendPattern("E, ")
        .appendPattern("d. ")
        .appendText(ChronoField.MONTH_OF_YEAR, LocaleProvider.monthMapDe)
        .appendPattern(", HH:mm")
        .toFormatter()

    /**
     * Non-German formatters use LocaleProvider.DEFAULT_LOCALE. This one prints the year, for
     * events outside the current year.
     */
    private val eventFullDateFormatter =
        DateTimeFormatter.ofPattern("E, d MMMM yyyy, HH:mm", LocaleProvider.DEFAULT_LOCALE)
    /**
     * Variant without the year, for events in the year captured in now.
     */
    private val eventDateFormatter =
        DateTimeFormatter.ofPattern("E, d MMMM, HH:mm", LocaleProvider.DEFAULT_LOCALE)

    /**
     * Id of the signed-in user, or -1 until the owner sets it. bindLikes, the menu rule in
     * onBindViewHolder and setPollData read it during a bind, so a change only shows after the
     * rows are rebound.
     */
    internal var myUserId = -1L
    /**
     * A single placeholder shared by the banner and announcement image loads.
     */
    private val placeholder = CollagePlaceholderCreator.create(context)
    private val postTitleBindHelper = PostTitleBindHelper()
    /**
     * Receives this delegate as its ViewMoreBinder, so the helper calls back into
     * bindTextWithLinksOrHide and updateViewMoreHelper on this class.
     */
    private val viewMore = ViewMoreBindHelper(context, this)

    /**
     * Accepts every Post whatever its message type or repost state; the type-specific layout is
     * chosen later in bindMessageType.
     */
    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        return item is Post
    }

    /**
     * Forwards to the view-more helper so that remembered expand/collapse states are discarded.
     */
    internal fun clearViewMoreStates() {
        viewMore.clearViewMoreStates()
    }

    /**
     * Listeners are attached here once per holder, not on every bind. Each listener receives the
     * holder itself, so a click acts on the holder's state at click time (adapterPosition,
     * isRepost) rather than on the values it had when it was created.
     */
    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_list_publication, parent, false)
        val holder = Holder(view, callback, listCallback)
        // In list mode the whole row is clickable, and share and menu use their list-mode listener
        // variants. Otherwise the repost title gets its own listener and share and menu use the
        // other pair. Each listener gets the shared delay constant, this delegate and the holder.
        if (isListOfPublications) {
            holder.itemView.setOnClickListener(PublicationDelegateClickListener5(DEFAULT_DELAY_MS, this, holder))
            holder.ivShare.setOnClickListener(PublicationDelegateClickListener1(DEFAULT_DELAY_MS, this, holder))
            holder.ivMenu.setOnClickListener(PublicationDelegateClickListener2(DEFAULT_DELAY_MS, this, holder))
        } else {
            holder.tvRepostTitle.setOnClickListener(
                PublicationDelegateClickListener15(DEFAULT_DELAY_MS, this, holder)
            )
            holder.ivShare.setOnClickListener(PublicationDelegateClickListener3(DEFAULT_DELAY_MS, this, holder))
            holder.ivMenu.setOnClickListener(PublicationDelegateClickListener4(DEFAULT_DELAY_MS, this, holder))
        }
        // Watches the poll input text for the send control. It is registered once here because the
        // EditText lives for the whole life of the holder.
        holder.etLogin.textChangedListener(SendButtonTextWatcher(holder))
        holder.ivSend.setOnClickListener(PublicationDelegateClickListener16(DEFAULT_DELAY_MS, this, holder))
        holder.btnVote.setOnClickListener(PublicationDelegateClickListener17(DEFAULT_DELAY_MS, this, holder))
        holder.tvRepostDate.setOnClickListener(
            PublicationDelegateClickListener18(DEFAULT_DELAY_MS, this, holder)
        )
        holder.tvLikesCount.setOnClickListener(
            PublicationDelegateClickListener19(DEFAULT_DELAY_MS, this, holder)
        )
        holder.tvName.setOnClickListener(
            PublicationDelegateClickListener20(DEFAULT_DELAY_MS, this, holder)
        )
        holder.ivAvatar.setOnClickListener(
            PublicationDelegateClickListener21(DEFAULT_DELAY_MS, this, holder)
        )
        holder.tvRepostName.setOnClickListener(
            PublicationDelegateClickListener22(DEFAULT_DELAY_MS, this, holder)
        )
        holder.ivRepostAvatar.setOnClickListener(
            PublicationDelegateClickListener6(DEFAULT_DELAY_MS, this, holder)
        )
        holder.ivEventAddToCalendar.setOnClickListener(
            PublicationDelegateClickListener7(DEFAULT_DELAY_MS, this, holder)
        )
        holder.ivAnnouncementImage.setOnClickListener(
            PublicationDelegateClickListener8(DEFAULT_DELAY_MS, this, holder)
        )
        holder.ivRepostAnnouncementImage.setOnClickListener(
            PublicationDelegateClickListener9(DEFAULT_DELAY_MS, this, holder)
        )
        // The event row icons never change between posts, so they are set once at creation instead
        // of during each bind.
        setDrawableLeft(holder.tvEventDate, vectorEventCalendar)
        setDrawableLeft(holder.tvEventDuration, vectorEventTime)
        setDrawableLeft(holder.tvEventLocation, vectorEventLocation)
        holder.vgBadge.setOnClickListener(
            PublicationDelegateClickListener10(DEFAULT_DELAY_MS, this, holder)
        )
        holder.tvIntoGroup.setOnClickListener(
            PublicationDelegateClickListener11(DEFAULT_DELAY_MS, this, holder)
        )
        holder.tvRepostIntoGroup.setOnClickListener(
            PublicationDelegateClickListener12(DEFAULT_DELAY_MS, this, holder)
        )
        holder.vgLinkContainer.setOnClickListener(
            PublicationDelegateClickListener13(DEFAULT_DELAY_MS, this, holder)
        )
        holder.llDetails.setOnClickListener(
            PublicationDelegateClickListener14(DEFAULT_DELAY_MS, this, holder)
        )
        return holder
    }

    /**
     * Payload-only path. It relies on holder.isRepost from the last full bind to decide whether
     * the poll sits on the first shared message or on the post itself. If that source has no poll
     * data, nothing changes.
     */
    private fun changeVotesCount(item: Post, holder: Holder) {
        if (holder.isRepost) {
            item.sharedMessages.data[0].pollData?.let {
                bindVotesCount(holder, it)
            }
        } else {
            item.pollData?.let {
                bindVotesCount(holder, it)
            }
        }
    }

    /**
     * Only an explicit true shows the pin. Both null and false hide it.
     */
    private fun bindIsPinned(item: Post, ivPinned: ImageView) {
        ivPinned.visibility = if (item.isPinned == true) View.VISIBLE else View.GONE
    }

    /**
     * Full bind. Recycled holders keep the visibility states of their previous post, so every
     * branch below sets or resets the views it owns.
     */
    override fun onBindViewHolder(
        item: Post,
        holder: Holder,
        payloads: MutableList<Any>
    ) {
        // A votes payload skips the whole bind and updates only the tally and avatars. This keeps
        // the poll input and the option list from being rebuilt while the user interacts with
        // them.
        if (payloads.isNotEmpty() && payloads.contains(VOTES_COUNT_PAYLOAD)) {
            changeVotesCount(item, holder)
            return
        }
        bindIsPinned(item, holder.ivPinned)
        // A null photo URL falls back to the placeholder resource directly, without calling the
        // image loader.
        if (item.author.photoUrl == null)
            holder.ivAvatar.setImageResource(R.drawable.bg_members_placeholder)
        else
            ImageLoader.loadAsCircular(holder.ivAvatar, item.author.photoUrl, R.drawable.bg_members_placeholder)

        // The photolayer is an overlay drawn over the avatar. It is hidden when there is no URL
        // and loaded with no placeholder otherwise.
        if (item.author.photolayerUrl == null)
            holder.ivPhotolayer.visibility = View.GONE
        else {
            holder.ivPhotolayer.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(holder.ivPhotolayer, item.author.photolayerUrl, null)
        }
        holder.tvName.text = item.author.fullName
        // Requests a new layout after the name changes; the name width may differ from the
        // previous post shown in this recycled holder.
        holder.tvName.requestLayout()
        holder.tvDate.text = LocaleProvider.getFormattedDate(item.createdAt)
        holder.tvCommentsCount.text = item.comments.count.toString()
        setDrawableLeft(holder.tvCommentsCount, vectorComments)
        // Likes are bound from the outer post even for a repost, so the tally and the heart icon
        // belong to the repost itself.
        bindLikes(holder, item)

        // bindRepost also binds the shared message's type, attachments, wikis and cc users.
        // Setting holder.isRepost right afterwards makes later payload updates and click handlers
        // read the right source.
        val isRepost = bindRepost(holder, item)
        holder.isRepost = isRepost
        // For a repost the outer post's bodyHtml becomes the top title and the link preview comes
        // from the shared message. For an ordinary post, the type content, attachments, wikis, cc
        // users and link all come from the post itself.
        if (isRepost) {
            viewMore.bindTitle(holder, item.bodyHtml, item.id)
            bindLink(holder, item.sharedMessages.data[0])
        } else {
            bindMessageType(holder, item, isRepost)
            bindAttachments(holder, item.attachedFiles)
            bindWikies(holder, item.attachedWikies)
            bindCcUsers(holder, item.ccUsers)
            bindLink(holder, item)
        }
        // Runs after the branch above because it also needs to know whether this is a repost, to
        // fill the repost group label.
        bindIntoGroup(holder, item, isRepost)

        // Outside list mode the comment counter is hidden. The menu visibility set in this block
        // is then overridden by the final rule below.
        if (isListOfPublications) {
            holder.ivMenu.visibility = View.VISIBLE
        } else {
            holder.ivMenu.visibility = View.GONE
            holder.tvCommentsCount.visibility = View.GONE
        }
        // Must come after bindIntoGroup, which may just have made the label visible.
        if (isInGroup) {
            Timber.i("I am in group")
            holder.tvIntoGroup.visibility = View.GONE
        }
        // The last word on the menu: it is shown when the post asks for it or when someone else
        // wrote it. For example, with myUserId 7, a post by author 7 without isShowingMenu has its
        // menu hidden.
        if (item.isShowingMenu || item.author.id != myUserId) {
            holder.ivMenu.visibility = View.VISIBLE
        } else {
            holder.ivMenu.visibility = View.GONE
        }
    }

    /**
     * Shows a link preview only when attachedLink exists; otherwise the whole container is hidden.
     * Inside the preview, the image, title and description are each hidden on their own when
     * missing or empty, while the host line is always shown.
     */
    private fun bindLink(holder: Holder, item: Post) {
        item.attachedLink?.let {
            holder.vgLinkContainer.visibility = View.VISIBLE

            if (it.urlImage != null) {
                holder.ivLinkImage.visibility = View.VISIBLE
                ImageLoader.loadWithTokenAndThumbnail(
                    holder.ivLinkImage,
                    it.urlImage,
                    ContextCompat.getDrawable(context, R.drawable.ic_feed_attachment),
                    null
                )
            } else {
                holder.ivLinkImage.visibility = View.GONE
            }

            if (TextUtils.isEmpty(it.title)) {
                holder.tvLinkTitle.visibility = View.GONE
            } else {
                holder.tvLinkTitle.visibility = View.VISIBLE
                holder.tvLinkTitle.text = it.title
            }

            // When Uri.parse yields no host (for example for a relative or malformed URL), the
            // host line is set to an empty string instead of null.
            holder.tvLinkHost.text = Uri.parse(it.url).host ?: ""

            if (TextUtils.isEmpty(it.description)) {
                holder.tvLinkDescription.visibility = View.GONE
            } else {
                holder.tvLinkDescription.visibility = View.VISIBLE
                holder.tvLinkDescription.text = it.description
            }

        } ?: kotlin.run {
            holder.vgLinkContainer.visibility = View.GONE
        }
    }

    /**
     * Both labels are hidden first, so a recycled holder does not keep a label from a previous
     * post. A label returns only when the group has a non-null id, and a null title is shown as an
     * empty string.
     */
    private fun bindIntoGroup(holder: Holder, item: Post, isRepost: Boolean) {
        holder.tvIntoGroup.visibility = View.GONE
        holder.tvRepostIntoGroup.visibility = View.GONE
        item.group?.let {
            if (it.id != null) {
                holder.tvIntoGroup.visibility = View.VISIBLE
                holder.tvIntoGroup.text =
                    postTitleBindHelper.getIntoGroupTitle(context, it.title ?: "")
            }
        }
        // The repost label describes the group of the first shared message, independent of the
        // outer post's group.
        if (isRepost) {
            item.sharedMessages.data[0].group?.let {
                if (it.id != null) {
                    holder.tvRepostIntoGroup.visibility = View.VISIBLE
                    holder.tvRepostIntoGroup.text =
                        postTitleBindHelper.getIntoGroupTitle(context, it.title ?: "")
                }
            }
        }
    }

    /**
     * Builds one HTML string from a string resource that takes each user's id and full name,
     * separated by ", " with no trailing separator. For three users that gives "A, B, C".
     * bindTextWithLinksOrHide turns it into clickable links. A null or empty list hides the view.
     */
    private fun bindCcUsers(holder: Holder, ccUsers: List<Post.UserShortInfo>?) {
        if (ccUsers != null && ccUsers.isNotEmpty()) {
            holder.tvCcUsers.visibility = View.VISIBLE

            val builder = StringBuilder()
            for ((i, info) in ccUsers.withIndex()) {
                val string =
                    context.getString(R.string.publications_href_to_user, info.id, info.fullName)
                builder.append(string)
                if (i != ccUsers.size - 1)
                    builder.append(", ")
            }
            bindTextWithLinksOrHide(holder.tvCcUsers, builder.toString())
        } else {
            holder.tvCcUsers.visibility = View.GONE
        }
    }

    /**
     * Shows the views for one message type. For a repost it receives the shared message, with
     * isRepost set to true, the outer post id as parentPostId and the outer post's voting block
     * flag.
     */
    private fun bindMessageType(
        holder: Holder,
        item: Post,
        isRepost: Boolean,
        parentPostId: Long? = null,
        // For a repost the voting flags live on the outer post, not on the shared message.
        isVotingBlocked: Boolean = item.isVotingBlocked
    ) {
        // Every type-specific view is hidden first because the holder may have shown a different
        // type before. The title container, title and controls are left out of this reset, since
        // every branch below sets them.
        holder.llPoll.visibility = View.GONE
        holder.vgIdea.visibility = View.GONE
        holder.vgBadge.visibility = View.GONE
        holder.vgEvent.visibility = View.GONE
        holder.tvRepostBadgeTitle.visibility = View.GONE
        holder.tvBadgeTitle.visibility = View.GONE
        holder.ivEventAddToCalendar.visibility = View.GONE
        holder.tvCount.visibility = View.GONE
        holder.tvText.visibility = View.GONE
        holder.ivAnnouncementImage.visibility = View.GONE
        holder.clAnnouncementImage.visibility = View.GONE
        holder.ivRepostAnnouncementImage.visibility = View.GONE

        when (item.messageType) {
            // Ideas bind four view-more sections keyed by the post id. If ideaData is null, only
            // the visibility changes are applied and the texts keep whatever the holder held
            // before.
            Post.MessageType.IDEA -> {
                holder.vgIdea.visibility = View.VISIBLE
                holder.llPublicationTitleContainer.visibility = View.VISIBLE
                holder.tvTitle.visibility = View.VISIBLE
                holder.llControls.visibility = View.VISIBLE
                item.ideaData?.let {
                    viewMore.bindProblem(holder, it.problem, item.id)
                    viewMore.bindSolution(holder, it.solution, item.id)
                    viewMore.bindResults(holder, it.results, item.id)
                    viewMore.bindTitle(holder, it.title, item.id)
                }
            }
            // Badges pass null to both title binders so that no previous post's title remains.
            // bindBadge receives parentPostId so that a badge inside a repost is keyed to the
            // outer post.
            Post.MessageType.BADGE -> {
                holder.llPublicationTitleContainer.visibility = View.VISIBLE
                holder.tvTitle.visibility = View.VISIBLE
                holder.llControls.visibility = View.VISIBLE
                bindBadge(holder, item, isRepost, parentPostId)
                viewMore.bindTitle(holder, null, item.id)
                viewMore.bindRepostTitle(holder, null, item.id)
            }
            Post.MessageType.POLL -> {
                // Tells the callback which view holds focus, and null once it loses focus, so the
                // owner can track the focused poll input.
                val listener = View.OnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        callback.focusedCallback(view)
                    } else if (!hasFocus) {
                        callback.focusedCallback(null)
                    }
                }
                holder.etLogin.onFocusChangeListener = listener
                holder.llPoll.visibility = View.VISIBLE
                holder.llPublicationTitleContainer.visibility = View.VISIBLE
                holder.tvTitle.visibility = View.VISIBLE
                holder.llControls.visibility = View.VISIBLE
                item.pollData?.let {
                    viewMore.bindTitle(holder, it.mainHtml, item.id)
                    // The option list, the vote button and the input row are set from pollData.
                    // isVotingBlocked is the outer post's flag when this poll is inside a repost.
                    holder.setPollData(
                        it.options,
                        myUserId,
                        it.isMultipleChoice,
                        it.allowAddOptions,
                        it.isAnon,
                        isVotingBlocked
                    )
                    bindVotesCount(
                        holder,
                        pollData = it
                    )
                }
            }
            Post.MessageType.PUBLISHEREVENT -> {
                holder.vgEvent.visibility = View.VISIBLE
                holder.ivEventAddToCalendar.visibility = View.VISIBLE
                holder.llPublicationTitleContainer.visibility = View.VISIBLE
                holder.tvTitle.visibility = View.VISIBLE
                holder.llControls.visibility = View.VISIBLE
                item.eventData?.let {
                    holder.tvEventDate.text = getFormattedEventDate(it.datetime)
                    // Durations of 60 minutes or more are shown in whole hours using integer
                    // division, and the remaining minutes are dropped. For example, 150 minutes
                    // gives 2 with the hours plural, and 45 minutes uses the minutes string.
                    if (it.durationMinutes > 59) {
                        val i = it.durationMinutes / 60
                        holder.tvEventDuration.text = context.resources.getQuantityString(
                            R.plurals.publications_event_duration_hours, i, i
                        )
                    } else {
                        holder.tvEventDuration.text = context.getString(
                            R.string.publications_event_duration_min, it.durationMinutes
                        )
                    }
                    holder.tvEventLocation.text = it.location
                    viewMore.bindEventDescription(holder, item.bodyHtml, item.id)
                    viewMore.bindTitle(holder, it.title, item.id)
                }
            }
            // For a repost the announcement title goes into the repost title and the image into
            // the repost image view; otherwise both go into the post's own title and image views.
            Post.MessageType.ANNOUNCEMENT -> {
                holder.tvText.visibility = View.VISIBLE
                holder.llPublicationTitleContainer.visibility = View.VISIBLE
                holder.tvTitle.visibility = View.VISIBLE
                holder.llControls.visibility = View.VISIBLE
                viewMore.bindText(holder, item.bodyHtml, item.id)
                if (isRepost) {
                    viewMore.bindRepostTitle(holder, item.title, item.id)
                } else {
                    holder.tvCount.visibility = View.GONE
                    viewMore.bindTitle(holder, item.title, item.id)
                }
                bindAnnouncementImage(isRepost, item, holder)
            }
            // Banners show only the image: the text, the title container and the controls are all
            // hidden.
            Post.MessageType.BANNER -> {
                holder.tvText.visibility = View.GONE
                holder.ivAnnouncementImage.visibility = View.VISIBLE
                holder.clAnnouncementImage.visibility = View.VISIBLE
                holder.llPublicationTitleContainer.visibility = View.GONE
                holder.tvTitle.visibility = View.GONE
                holder.llControls.visibility = View.GONE
                bindBannerImage(item, holder)
            }
            else -> {
                // Any other type, including plain posts, shows its body as text with no separate
                // title.
                holder.llPublicationTitleContainer.visibility = View.VISIBLE
                holder.tvTitle.visibility = View.GONE
                holder.tvText.visibility = View.VISIBLE
                holder.llControls.visibility = View.VISIBLE
                viewMore.bindText(holder, item.bodyHtml, item.id)
            }
        }
    }

    /**
     * The banner image URL may be null when targetBanner is missing; it is passed on to the loader
     * together with the shared placeholder.
     */
    private fun bindBannerImage(item: Post, holder: Holder) {
        ImageLoader.loadWithTokenAndThumbnail(
            holder.ivAnnouncementImage,
            item.targetBanner?.imageUrl, placeholder,
            null
        )
    }

    /**
     * A repost uses the repost image view. The post's own image container is made visible for a
     * non-repost even when no image exists. The image view itself appears only when largeImage is
     * non-null, with ultrasmallImage passed as the thumbnail.
     */
    private fun bindAnnouncementImage(
        isRepost: Boolean,
        item: Post,
        holder: Holder
    ) {
        var ivImage: ImageView
        if (isRepost) {
            ivImage = holder.ivRepostAnnouncementImage
        } else {
            holder.clAnnouncementImage.visibility = View.VISIBLE
            ivImage = holder.ivAnnouncementImage
        }
        val fullImage = item.announcementImages?.largeImage
        val thumbnail = item.announcementImages?.ultrasmallImage
        if (fullImage != null) {
            ivImage.visibility = View.VISIBLE
            ImageLoader.loadWithTokenAndThumbnail(ivImage, fullImage, placeholder, thumbnail)
        }
    }

    /**
     * The badge block is made visible before the null check, so a badge post without attachedBadge
     * shows the empty block. The title is built by PostTitleBindHelper, and taps on a user inside
     * it go to callback.onUserClick.
     */
    private fun bindBadge(
        holder: Holder,
        item: Post,
        isRepost: Boolean, parentPostId: Long? = null
    ) {
        holder.vgBadge.visibility = View.VISIBLE
        item.attachedBadge?.let {
            ImageLoader.loadWithToken(holder.ivBadge, it.urlImage, R.drawable.im_group_placeholder)

            viewMore.bindBadgeDescription(holder, item.bodyHtml, item.id, parentPostId)

            val badgeTitle = postTitleBindHelper.getBadgeTitle(context, it.assignedTo) { user ->
                callback.onUserClick(user)
            }
            // A null title leaves both title views hidden, as reset in bindMessageType. A non-null
            // title goes into the repost or the own view with link movement enabled, so the user
            // spans respond to taps.
            if (badgeTitle != null) {
                if (isRepost) {
                    holder.tvRepostBadgeTitle.visibility = View.VISIBLE
                    holder.tvRepostBadgeTitle.text = badgeTitle
                    holder.tvRepostBadgeTitle.movementMethod = LargeLinkMovementMethod.getInstance()
                } else {
                    holder.tvBadgeTitle.visibility = View.VISIBLE
                    holder.tvBadgeTitle.text = badgeTitle
                    holder.tvBadgeTitle.movementMethod = LargeLinkMovementMethod.getInstance()
                }
            }
        }
    }

    /**
     * The total is the sum of each option's vote count; for options with 3, 0 and 2 votes it is 5.
     * The chevron is hidden only when the total is 0.
     */
    private fun bindVotesCount(holder: Holder, pollData: Post.PollData) {
        var votes = 0
        pollData.options.forEach {
            votes += it.votes.count
        }
        holder.tvPollVotes.text =
            context.resources.getQuantityString(R.plurals.publications_votes_count, votes, votes)
        if (votes == 0) holder.ivChevron.visibility = View.GONE
        else holder.ivChevron.visibility = View.VISIBLE
        // Anonymous polls hide the avatar strip. Otherwise up to three distinct photo URLs of
        // voters are shown, and voters without a photo are skipped. With no URLs at all the strip
        // is hidden as well.
        if (pollData.isAnon)
            holder.llAvatarBox.visibility = View.GONE
        else {
            holder.llAvatarBox.visibility = View.VISIBLE
            val urls = ArrayList<String>()
            pollData.getUsers().forEach { info ->
                info.urlPhoto?.let { urls.add(it) }
            }
            val distinctUrls = urls.distinct()
            when (distinctUrls.size) {
                0 -> {
                    holder.llAvatarBox.visibility = View.GONE
                }
                1 -> {
                    ImageLoader.loadAsCircular(holder.ivPhoto1, distinctUrls[0])
                    holder.ivPhoto1.visibility = View.VISIBLE
                    holder.ivPhoto2.visibility = View.GONE
                    holder.ivPhoto3.visibility = View.GONE
                }
                2 -> {
                    ImageLoader.loadAsCircular(holder.ivPhoto1, distinctUrls[0])
                    ImageLoader.loadAsCircular(holder.ivPhoto2, distinctUrls[1])
                    holder.ivPhoto1.visibility = View.VISIBLE
                    holder.ivPhoto2.visibility = View.VISIBLE
                    holder.ivPhoto3.visibility = View.GONE
                }
                else -> {
                    ImageLoader.loadAsCircular(holder.ivPhoto1, distinctUrls[0])
                    ImageLoader.loadAsCircular(holder.ivPhoto2, distinctUrls[1])
                    ImageLoader.loadAsCircular(holder.ivPhoto3, distinctUrls[2])
                    holder.ivPhoto1.visibility = View.VISIBLE
                    holder.ivPhoto2.visibility = View.VISIBLE
                    holder.ivPhoto3.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Picks the German formatters when the default locale's language is "de", and chooses the
     * variant with or without the year by comparing the event year with now. Only the first
     * character of the result is uppercased; the patterns always contain literal text, so the
     * string is never empty.
     */
    private fun getFormattedEventDate(datetime: OffsetDateTime): String {
        val dateFormat =
            if (LocaleProvider.DEFAULT_LOCALE.language == Locale("de").language) {
                if (datetime.year == now.year) eventDateFormatterDe else eventFullDateFormatterDe
            } else {
                if (datetime.year == now.year) eventDateFormatter else eventFullDateFormatter
            }
        val day = datetime.format(dateFormat)
        return day[0].uppercaseChar().toString() + day.substring(1, day.length)
    }

    /**
     * ViewMoreBinder hook. Null text clears and hides the view. Otherwise the HTML is parsed and
     * LargeLinkMovementMethod makes its links clickable.
     */
    override fun bindTextWithLinksOrHide(textView: TextView, text: String?) {
        if (text == null) {
            textView.text = null
            textView.visibility = View.GONE
            return
        }
        textView.visibility = View.VISIBLE
        textView.text = text.fromHtmlCompat()
        textView.isClickable = true
        textView.movementMethod = LargeLinkMovementMethod.getInstance()
    }

    /**
     * ViewMoreBinder hook. Truncation is set up only in list mode and only for non-null text. The
     * two lambdas open the post (or the repost) and scroll the list to this row. They read
     * holder.adapterPosition when they run, not when they are created.
     */
    override fun updateViewMoreHelper(
        viewMoreHelper: ViewMoreHelper,
        holder: Holder,
        text: String?,
        id: Long,
        isRepostTitle: Boolean
    ) {
        if (isListOfPublications && text != null) {
            viewMoreHelper.makeTextViewResizable(
                holder,
                text,
                id,
                { openPostFromList(holder, isRepostTitle) },
                { listCallback!!.scrollToPos(holder.adapterPosition) }
            )
        }
    }

    /**
     * A tap on the repost title of a repost goes to callback.onRepostClick. Every other tap opens
     * the outer post through listCallback.
     */
    private fun openPostFromList(holder: Holder, isRepostTitle: Boolean) {
        if (holder.isRepost) {
            if (isRepostTitle) callback.onRepostClick(holder.adapterPosition) else listCallback!!.onPostClick(
                holder.adapterPosition
            )
        } else {
            listCallback!!.onPostClick(holder.adapterPosition)
        }
    }

    companion object {
        /**
         * Payload value passed to notifyItemChanged so that onBindViewHolder updates only the poll
         * vote tally and avatars.
         */
        const val VOTES_COUNT_PAYLOAD = 1
    }

    /**
     * A count of 0 shows an empty string instead of "0". Liked state comes from LikesProcessor
     * using myUserId. ThemeManager.accentColor is passed to ContextCompat.getColor, so it is used
     * as a color resource id, like R.color.black_26.
     */
    private fun bindLikes(holder: Holder, item: Post) {
        val likesCount = item.likes.count
        holder.tvLikesCount.text = if (likesCount > 0) likesCount.toString() else ""
        val isLiked = LikesProcessor.isLikedByMe(myUserId, item)
        Timber.i(ThemeManager.accentColor.toString())
        holder.tvLikesCount.textColor =
            getColor(if (isLiked) ThemeManager.accentColor else R.color.black_26)
        setDrawableLeft(holder.tvLikesCount, if (isLiked) vectorLikeAct else vectorLike)
    }

    private fun getColor(colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

    /**
     * The list is hidden first and shown again only when there is at least one wiki, so a recycled
     * holder never shows stale wikis.
     */
    private fun bindWikies(holder: Holder, attachedWikies: Post.AttachedWikies) {
        holder.rvWikies.visibility = View.GONE
        if (attachedWikies.data.isNotEmpty()) {
            holder.rvWikies.visibility = View.VISIBLE
            holder.setWikiesData(attachedWikies.data)
        }
    }

    /**
     * Every user action of a row is reported here with the holder's adapter position. Attachment
     * and wiki taps pass the tapped object itself instead of a position.
     */
    interface Callback {
        fun onItemMenuClick(view: View, position: Int)
        fun onUserClick(position: Int)
        fun onUserClick(user: Post.UserShortInfo)
        fun onItemShareClick(view: View, position: Int)
        fun onLikeClick(position: Int)
        fun focusedCallback(view: View?)
        fun onAddNewVariant(text: String, position: Int)
        fun onFileAttachmentClick(attachment: Attachment)
        fun onImageAttachmentClick(images: List<Attachment>, pos: Int)
        fun onGroupClick(position: Int)
        fun onRepostClick(position: Int)
        fun onRepostGroupClick(position: Int)
        fun onRepostUserClick(position: Int)

        fun onAddEventToCalendarClick(position: Int)

        fun onAnnouncementImageClick(position: Int)

        fun onRepostAnnouncementImageClick(position: Int)

        fun onBadgeClick(position: Int, isRepost: Boolean)

        fun onWikiClick(wikiShort: AttachedWikiesShort)

        /**
         * Receives the tapped option, the indices of all currently voted options, the tapped
         * option's index, the row position, the holder's PollOptionsManager and whether the poll
         * belongs to a repost.
         */
        fun onPollOptionClick(
            clickedItem: Any,
            options: List<Int>,
            optionIndex: Int,
            adapterPosition: Int,
            pollOptionsManager: PollOptionsManager,
            isRepost: Boolean
        )

        fun onDetailsClick(adapterPosition: Int)
        fun onLinkClick(adapterPosition: Int, isRepost: Boolean)
        fun onVoteButtonClick(adapterPosition: Int)
    }

    /**
     * Given only in list mode; its presence switches the row-level click wiring and the view-more
     * truncation.
     */
    interface ListCallback {
        fun onItemMenuClick(view: View, position: Int)
        fun onItemShareClick(view: View, position: Int)
        fun onPostClick(position: Int)
        fun scrollToPos(position: Int)
    }

    /**
     * Caches every view of the row and owns four nested adapters for images, files, poll options
     * and wikis. It reports taps inside them through the Callback passed at construction.
     */
    class Holder(itemView: View, callback: Callback, listCallback: ListCallback?) :
        RecyclerView.ViewHolder(itemView) {

        var postId = -1L
        /**
         * Set by onBindViewHolder after each full bind. The poll option click and changeVotesCount
         * read it later.
         */
        var isRepost = false
        lateinit var adapter: GalleryAdapter

        lateinit var title: String
        lateinit var repostTitle: String
        lateinit var eventDescription: String
        lateinit var ideaProblem: String
        lateinit var ideaSolution: String
        lateinit var ideaResults: String
        lateinit var badgeDescription: String
        lateinit var announcementText: String

        val llControls: LinearLayout = itemView.findViewById(R.id.llControls)
        val llPublicationTitleContainer: LinearLayout =
            itemView.findViewById(R.id.llPublicationTitleContainer)
        val vgIdea: ViewGroup = itemView.findViewById(R.id.vgIdea)
        val tvProblem: TextView = itemView.findViewById(R.id.tvProblem)
        val tvSolution: TextView = itemView.findViewById(R.id.tvSolution)
        val tvResults: TextView = itemView.findViewById(R.id.tvResults)
        val vgEvent: ViewGroup = itemView.findViewById(R.id.vgEvent)
        val tvEventDate: TextView = itemView.findViewById(R.id.tvEventDate)
        val tvEventDuration: TextView = itemView.findViewById(R.id.tvEventDuration)
        val tvEventLocation: TextView = itemView.findViewById(R.id.tvEventLocation)
        val tvEventDescription: TextView = itemView.findViewById(R.id.tvEventDescription)
        val ivEventAddToCalendar: ImageView = itemView.findViewById(R.id.ivEventAddToCalendar)
        val rvPoll: RecyclerView = itemView.findViewById(R.id.rvPollAnswers)
        val btnVote: Button = itemView.findViewById(R.id.btnVote)
        val rlInput: RelativeLayout = itemView.findViewById(R.id.rlInput)
        val etLogin: EditText = itemView.findViewById(R.id.etLogin)
        val ivSend: ImageView = itemView.findViewById(R.id.ivSend)
        val llPoll: LinearLayout = itemView.findViewById(R.id.llPoll)
        private val adapterPoll = DelegationAdapter()
        private lateinit var pollDelegate: PollOptionDelegate
        private lateinit var pollSelectManager: PollOptionsManager
        /**
         * The last list given to setPollData. Comparing against it by equality skips rebuilding
         * the options when a bind repeats the same poll.
         */
        private var boundPollOptions: List<Post.PollOption>? = null
        val vgBadge: ViewGroup = itemView.findViewById(R.id.vgBadge)
        val tvBadgeTitle: TextView = itemView.findViewById(R.id.tvBadgeTitle)
        val ivBadge: ImageView = itemView.findViewById(R.id.ivBadge)
        val tvBadgeDescription: TextView = itemView.findViewById(R.id.tvBadgeDescription)
        val vgLinkContainer: ViewGroup = itemView.findViewById(R.id.vgLinkContainer)
        val ivLinkImage: ImageView = itemView.findViewById(R.id.ivLinkImage)
        val tvLinkTitle: TextView = itemView.findViewById(R.id.tvLinkTitle)
        val tvLinkHost: TextView = itemView.findViewById(R.id.tvLinkHost)
        val tvLinkDescription: TextView = itemView.findViewById(R.id.tvLinkDescription)
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val ivPhotolayer: ImageView = itemView.findViewById(R.id.ivPhotolayer)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val ivPinned: ImageView = itemView.findViewById(R.id.ivPinned)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val ivShare: ImageView = itemView.findViewById(R.id.ivShare)
        val ivMenu: ImageView = itemView.findViewById(R.id.ivMenu)
        val tvIntoGroup: TextView = itemView.findViewById(R.id.tvIntoGroup)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvText: TextView = itemView.findViewById(R.id.tvAnnouncementText)
        val tvCcUsers: TextView = itemView.findViewById(R.id.tvCcUsers)
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
        val tvPollVotes: TextView = itemView.findViewById(R.id.tvPollVotes)
        val llAvatarBox: LinearLayout = itemView.findViewById(R.id.llAvatarBox)
        val ivChevron: ImageView = itemView.findViewById(R.id.ivChevron)
        val ivPhoto1: ImageView = itemView.findViewById(R.id.ivPhoto1)
        val ivPhoto2: ImageView = itemView.findViewById(R.id.ivPhoto2)
        val llDetails: LinearLayout = itemView.findViewById(R.id.llDetails)
        val ivPhoto3: ImageView = itemView.findViewById(R.id.ivPhoto3)
        val tvCommentsCount: TextView = itemView.findViewById(R.id.tvCommentsCount)
        val tvLikesCount: TextView = itemView.findViewById(R.id.tvLikesCount)
        val rvWikies: RecyclerView = itemView.findViewById(R.id.rvWikies)
        private val adapterWikies = DelegationAdapter()
        /**
         * Holds the user id from the last setPollData call.
         */
        private var myUserId = -1L

        val ivAnnouncementImage: ImageView = itemView.findViewById(R.id.ivAnnouncementImage)
        val clAnnouncementImage: ConstraintLayout =
            itemView.findViewById(R.id.clAnnouncementImage)

        val vgRepost: ViewGroup = itemView.findViewById(R.id.vgRepost)
        val tvRepostTitle: TextView = itemView.findViewById(R.id.tvRepostTitle)
        val ivRepostAvatar: ImageView = itemView.findViewById(R.id.ivRepostAvatar)
        val tvRepostName: TextView = itemView.findViewById(R.id.tvRepostName)
        val tvRepostDate: TextView = itemView.findViewById(R.id.tvRepostDate)
        val tvRepostBadgeTitle: TextView = itemView.findViewById(R.id.tvRepostBadgeTitle)
        val ivRepostAnnouncementImage: ImageView =
            itemView.findViewById(R.id.ivRepostAnnouncementImage)
        val tvRepostIntoGroup: TextView = itemView.findViewById(R.id.tvRepostIntoGroup)

        val rvImages: RecyclerView = itemView.findViewById(R.id.rvImages)
        private val adapterImages = DelegationAdapter()

        val rvFiles: RecyclerView = itemView.findViewById(R.id.rvFiles)
        private val adapterFiles = DelegationAdapter()

        /**
         * The nested lists are configured once per holder; binds only replace their data.
         */
        init {
            initImagesRV(callback)
            initFilesRV(callback)
            initPollRV(callback)
            initWikiesRV(callback)
        }

        /**
         * Video and audio open through the file callback. Every other attachment opens the image
         * viewer with the full media list and the tapped index.
         */
        private fun handleAttachmentClick(
            files: List<Attachment>,
            position: Int,
            callback: Callback
        ) {
            files[position].let {
                Timber.i("Clicked on attachment $it")
                if (it.isVideoOrAudio()) {
                    callback.onFileAttachmentClick(it)
                } else {
                    callback.onImageAttachmentClick(files, position)
                }
            }
        }

        /**
         * Registers ten delegates named for one to ten images, all with the same loader, URI
         * extractor and click routing. Which one draws a given list is decided by those delegates.
         */
        private fun initImagesRV(callback: Callback) {
            val context = itemView.context
            rvImages.layoutManager = LinearLayoutManager(context)
            rvImages.adapter = adapterImages
            val loader = ImageWithTokenBinder(context)
            val uriExtractor = AttachmentImageUriExtractor()
            adapterImages.delegatesManager
                ?.addDelegate(
                    OneImageAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    TwoImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    ThreeImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    FourImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    FiveImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    SixImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    SevenImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    EightImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    NineImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
                ?.addDelegate(
                    TenImagesAttachmentDelegate(context, loader, uriExtractor) { files, pos ->
                        handleAttachmentClick(files, pos, callback)
                    }
                )
        }

        /**
         * The images adapter holds one item: the whole media list wrapped in listOf. The
         * comparison uses the same wrapping, so an unchanged list does not trigger replaceAll.
         */
        internal fun setImagesData(data: List<Attachment>) {
            if (adapterImages.items != listOf(data))
                adapterImages.replaceAll(listOf(data))
            Timber.i("Setting data: $data")
        }

        /**
         * The click gives an index into adapterFiles.items, and the item at that index is read at
         * click time and passed to the callback.
         */
        private fun initFilesRV(callback: Callback) {
            val context = itemView.context
            rvFiles.layoutManager = LinearLayoutManager(context)
            rvFiles.adapter = adapterFiles
            adapterFiles.delegatesManager
                ?.addDelegate(FileAttachmentDelegate(context, {
                    val attachment = adapterFiles.items[it] as Attachment
                    callback.onFileAttachmentClick(attachment)
                }))
        }

        /**
         * Replaces the file list only when it differs by equality from the current items.
         */
        internal fun setFilesData(data: List<Attachment>) {
            if (adapterFiles.items != data)
                adapterFiles.replaceAll(data)
        }

        /**
         * Options are spaced 8 dp apart and separated by divider lines. Change animations are
         * turned off so that updating an option in place does not run the item change animation.
         */
        private fun initPollRV(callback: Callback) {
            val context = itemView.context
            rvPoll.layoutManager = LinearLayoutManager(context)
            val bottomOffsetPx = getDp(8f)
            val offsetRect = Rect(0, 0, 0, bottomOffsetPx)
            rvPoll.addItemDecoration(LineDividerDecorator(0, 1f, offsetRect))
            (rvPoll.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            rvPoll.adapter = adapterPoll
            pollSelectManager = PollOptionsManager(adapterPoll)
            // The click lambda collects the indices of all options marked as voted at click time
            // and sends them with the tapped option. The second lambda returns the option at an
            // index.
            pollDelegate = PollOptionDelegate(context, pollSelectManager, { index ->
                val option = adapterPoll.items[index] as PollOptionDelegate.Option
                val votedItems =
                    adapterPoll.items.map { it as PollOptionDelegate.Option }.filter { it.isVoted }
                callback.onPollOptionClick(
                    option, votedItems.map { it.optionIndex }, option.optionIndex,
                    adapterPosition, pollSelectManager, isRepost
                )
            }, { index ->
                adapterPoll.items[index] as PollOptionDelegate.Option
            })
            adapterPoll.delegatesManager?.addDelegate(pollDelegate)
        }

        /**
         * Rebuilds the options only when the list has changed. It sends a mutable copy to
         * PollOptionsManager and maps each option to a delegate Option carrying its index, voters,
         * count and flags.
         */
        fun setPollData(
            pollOptions: List<Post.PollOption>,
            myUserId: Long,
            isMultichoice: Boolean,
            isAllowedAddingVariants: Boolean,
            isAnon: Boolean,
            isVotingBlocked: Boolean
        ) {

            this.myUserId = myUserId
            if (boundPollOptions != pollOptions) {
                boundPollOptions = pollOptions
                pollSelectManager.setPollData(
                    pollOptions.toMutableList(),
                    isMultichoice,
                    isAllowedAddingVariants
                )
                val mapped = pollOptions.mapIndexed { index, option ->
                    PollOptionDelegate.Option(
                        option.text,
                        index,
                        option.votedUserDetails,
                        option.votes.count,
                        isMultichoice,
                        false,
                        option.votes.isVoted,
                        isVotingBlocked
                    )
                }
                adapterPoll.replaceAll(mapped)
            }
            // True when the current user has voted for at least one option.
            val isVoted = pollOptions.map { it.votes.isVoted }.contains(true)

            // The vote button is shown for multiple-choice polls and hidden below once the user
            // has voted or voting is blocked.
            if (isMultichoice) {
                btnVote.visibility = View.VISIBLE
            } else {
                btnVote.visibility = View.GONE
            }

            // The input row for adding a variant needs no vote yet, permission to add, and fewer
            // than 10 options. For example, with 9 options it is shown; with 10 it is hidden.
            if (!isVoted && isAllowedAddingVariants && pollOptions.size < 10) {
                rlInput.visibility = View.VISIBLE
            } else {
                rlInput.visibility = View.GONE
            }

            if (isVoted || isVotingBlocked) {
                btnVote.visibility = View.GONE
            }
        }

        /**
         * Each wiki tap reads the wiki at that index from adapterWikies.items and passes it to
         * callback.onWikiClick.
         */
        private fun initWikiesRV(callback: Callback) {
            val context = itemView.context
            rvWikies.layoutManager = LinearLayoutManager(context)
            rvWikies.adapter = adapterWikies
            adapterWikies.delegatesManager
                ?.addDelegate(WikiDelegate(context) {
                    val wiki = adapterWikies.items[it] as AttachedWikiesShort
                    callback.onWikiClick(wiki)
                })

        }

        /**
         * Skips replaceAll when the incoming list equals the current items.
         */
        internal fun setWikiesData(data: List<AttachedWikiesShort>) {
            if (adapterWikies.items != data) {
                adapterWikies.replaceAll(data)
            }
        }
    }

    /**
     * Only the first shared message is shown. Its author fills the repost header, but the repost
     * date uses the outer post's createdAt. The outer post id and its isVotingBlocked flag are
     * passed to bindMessageType. Returns whether a repost was bound.
     */
    private fun bindRepost(holder: Holder, item: Post): Boolean {
        if (item.sharedMessages.data.isNotEmpty()) {
            val post = item.sharedMessages.data[0]
            ImageLoader.loadAsCircular(
                holder.ivRepostAvatar,
                post.author.photoUrl,
                R.drawable.bg_members_placeholder
            )
            holder.tvRepostName.text = post.author.fullName
            holder.tvRepostDate.text = LocaleProvider.getFormattedDate(item.createdAt)
            viewMore.bindRepostTitle(holder, post.bodyHtml, item.id)
            bindMessageType(holder, post, true, item.id, item.isVotingBlocked)
            bindAttachments(holder, post.attachedFiles)
            bindWikies(holder, post.attachedWikies)
            bindCcUsers(holder, post.ccUsers)
            holder.vgRepost.visibility = View.VISIBLE
            return true
        } else {
            holder.vgRepost.visibility = View.GONE
            return false
        }
    }

    /**
     * Splits attachments into media, meaning any with an image or a video preview, and plain
     * files, and shows each list only when it is not empty. For example, three photos and one
     * attachment with neither field give 3 media and 1 file.
     */
    private fun bindAttachments(
        holder: Holder,
        attachedFiles: Post.AttachedFiles
    ) {
        val attachments = attachedFiles.attachment
        if (attachments.isEmpty()) {
            holder.rvFiles.visibility = View.GONE
            holder.rvImages.visibility = View.GONE
        } else {
            val media = ArrayList<Attachment>()
            val files = ArrayList<Attachment>()
            attachments.forEach {
                if (it.image != null || it.videoPreview != null) {
                    media.add(it)
                } else {
                    files.add(it)
                }
            }
            Timber.i("Media length: ${media.size}, files length: ${files.size}")
            if (media.isEmpty()) {
                holder.rvImages.visibility = View.GONE
            } else {
                holder.setImagesData(media)
                holder.rvImages.visibility = View.VISIBLE
            }
            if (files.isNotEmpty()) {
                holder.setFilesData(files)
                holder.rvFiles.visibility = View.VISIBLE
            } else {
                holder.rvFiles.visibility = View.GONE
            }
        }
    }
}
