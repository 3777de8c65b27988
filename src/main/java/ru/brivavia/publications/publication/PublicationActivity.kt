/*
 * Shows one publication, with its likes and comments, in a single list and lets the user comment,
 * like, vote, share and open related screens from it. onCreate builds the publication list and the
 * comment box's two attachment strips, then creates a PublicationPresenter for the post id from
 * the intent and starts it. From then on the presenter drives the screen through the View methods,
 * while row delegates report clicks through the PublicationDelegate and PublicationCommentDelegate
 * callbacks, which either go to the presenter or start other screens. The shown post is kept both
 * in `post` and in the list's first row; changePost updates them together and then refreshes the
 * likes row just below.
 */
package ru.brivavia.publications.publication

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_publication.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

import java.io.File

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.chat.share.ShareActivity
import ru.brivavia.complaint.ComplaintActivity
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.publications.MainPublicationsListFragment
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.PublicationDelegate
import ru.brivavia.publications.images.ContentType
import ru.brivavia.publications.images.ImageWithTokenBinder
import ru.brivavia.publications.images.UriImageUriExtractor
import ru.brivavia.publications.poll.details.PollDetailsActivity
import ru.brivavia.publications.post.EditPostActivity
import ru.brivavia.publications.publication.delegates.AttachedFilesDelegate
import ru.brivavia.publications.publication.delegates.AttachedMediaDelegate
import ru.brivavia.publications.publication.delegates.LikesViewerDelegate
import ru.brivavia.publications.publication.delegates.PublicationCommentDelegate
import ru.brivavia.publications.publication.delegates.ShowPrevCommentsDelegate
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.user.reward.RewardInfoActivity
import ru.brivavia.users.User
import ru.kingdom.R

import timber.log.Timber

/**
 * One publication: the post on top (PublicationDelegate in detail mode), who liked it, older
 * comments on demand, the comments, and a box to send or edit a comment with picked media and
 * files. On close it saves the post for the list that opened it and answers RESULT_OK with the
 * post id and whether the post was deleted.
 */
class PublicationActivity : BaseActivity(), LoadState,
        PublicationPresenter.View,
        PublicationDelegate.Callback,
        PublicationCommentDelegate.Callback {

    /**
     * Intent keys and a request code. The caller reads the two result extras back with the unpack
     * helpers below, in its onActivityResult.
     */
    companion object {
        private const val EXTRA_POST_ID = "ru.kingdom.extra.POST_ID"
        private const val EXTRA_IS_POST_DELETED = "ru.kingdom.extra.IS_POST_DELETED"

        /**
         * Used when the editor is opened from the post's menu; onActivityResult reacts only to
         * this code when it comes back with RESULT_OK.
         */
        private const val REQUEST_EDIT_POST = 200

        /**
         * The same limit as PublicationPresenter's, for media and files together.
         */
        private const val MAX_ATTACHMENTS_COUNT = 10

        /**
         * The post is always the first row; the presenter's poll mapping is keyed by it.
         */
        private const val POST_POSITION = 0

        /**
         * Only the id travels in the intent; onCreate reads it back and hands it to the presenter,
         * which is given everything it needs to load the post.
         */
        fun createIntent(context: Context, postId: Long): Intent =
                Intent(context, PublicationActivity::class.java).putExtra(EXTRA_POST_ID, postId)

        /**
         * Null when the result carries no post id, e.g. when the post never loaded.
         */
        fun unpackPostId(data: Intent?): Long? =
                data?.takeIf { it.hasExtra(EXTRA_POST_ID) }?.getLongExtra(EXTRA_POST_ID, -1)

        /**
         * Null when the extra is absent. finish puts both extras into the same result, so for its
         * results this is null exactly when unpackPostId is.
         */
        fun unpackIsPostDeleted(data: Intent?): Boolean? =
                data?.takeIf { it.hasExtra(EXTRA_IS_POST_DELETED) }?.getBooleanExtra(EXTRA_IS_POST_DELETED, false)
    }

    /**
     * Part of LoadState; showError writes the message here before it switches to the error state.
     */
    override lateinit var tvErrorMessage: TextView

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * The content that LoadState shows on switchToMain and hides while loading or on error.
     */
    override val mainView: View
        get() = vgRoot

    /**
     * Created in onCreate only after both lists exist, because its View callbacks write into the
     * adapters.
     */
    private lateinit var presenter: PublicationPresenter

    /**
     * Mixed rows in this order: the post at POST_POSITION, an optional likes row, an optional
     * "previous comments" row, then the comments. Because the types are mixed, rows are found by
     * type or by comment id rather than by fixed index.
     */
    private lateinit var adapter: DelegationAdapter
    private lateinit var publicationDelegate: PublicationDelegate
    private lateinit var commentDelegate: PublicationCommentDelegate

    /**
     * The two comment box strips. Their combined itemCount is the attachment count checked against
     * MAX_ATTACHMENTS_COUNT.
     */
    private lateinit var mediaAdapter: DelegationAdapter
    private lateinit var filesAdapter: DelegationAdapter
    /**
     * Shared by the media delegate and by the PHOTO and VIDEO checks in onMediaPicked and
     * openPickedMedia.
     */
    private val uriExtractor = UriImageUriExtractor()

    private lateinit var attachmentRouter: AttachmentRouter
    private lateinit var settings: NetworkSettings

    /**
     * Read from the intent in onCreate; stays -1 when the extra is missing.
     */
    private var postId = -1L
    /**
     * The post as last shown; null until it has loaded, and then nothing is handed back on close.
     */
    private var post: Post? = null
    /**
     * Set only by onPublicationDeleted. When it is true, finish skips saving the post but still
     * reports it to the caller.
     */
    private var isPostDeleted = false
    /**
     * True until the presenter answers through showVideoButton. It decides whether the attach menu
     * offers video and whether a picked video is accepted.
     */
    private var isVideoAllowed = true
    /**
     * Kept so that dismissLoadingDialog and onDestroy can close the dialog; after closing, the
     * field is null again.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Order matters here: the lists and the comment box must exist before the presenter is created
     * and started, since its first answers go straight into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publication)
        setTitle(R.string.publication_title)
        Amplitude.getInstance().logEvent("Opened Publication")

        // The intent's post id is read before the presenter is built, because the presenter
        // receives it as its last argument.
        postId = intent.getLongExtra(EXTRA_POST_ID, -1)
        settings = Injection.provideNetworkSettings(this)
        // Files that are not played in the app are downloaded once storage may be written.
        attachmentRouter = AttachmentRouter { _, attachment ->
            downloadFileWithPermissionCheck(attachment)
        }

        // The cross-fade animator is set up before the load and error views are added and before
        // anything can switch state.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        initPublicationList()
        initCommentBox()

        // Every use case comes from Injection; the activity itself is passed as the presenter's
        // view.
        presenter = PublicationPresenter(
                this,
                Injection.provideMakePhotoByCamera(this),
                Injection.providePickPhotosFromGallery(this),
                Injection.provideMakeVideoByCamera(this),
                Injection.providePickVideosFromGallery(this),
                Injection.providePickFileFromSystem(this),
                Injection.provideAuthDataSource(this),
                Injection.provideGetMyOfflineUser(this),
                Injection.provideDownloadFile(this),
                Injection.provideGetPublication(),
                Injection.provideGetMoreComments(),
                Injection.provideDeletePublication(),
                Injection.providePostLikeChange(),
                Injection.provideAddPublicationComment(this),
                Injection.provideEditPublicationComment(this),
                Injection.provideCommentLikeChange(),
                Injection.provideChangePollVote(),
                Injection.provideUploadFiles(this),
                Injection.provideSaveEditedPost(this),
                Injection.provideDeleteComment(),
                Injection.provideGetEditedPost(this),
                Injection.provideGetPlainComment(),
                Injection.provideUpdateVotedOptions(),
                Injection.provideAddOption(),
                Injection.uiScheduler,
                postId)

        // The screen starts in the loading state. It leaves it through onStartDataLoaded
        // (switchToMain), showEmpty or showError.
        switchToLoad(false)
        presenter.start()
        // The answer arrives later through showVideoButton; until then video stays offered.
        presenter.checkIfVideoAvailable()
    }

    /**
     * Each delegate renders one row type: the post, the likes summary, the "previous comments" row
     * or a comment.
     */
    private fun initPublicationList() {
        adapter = DelegationAdapter()
        // Kept in fields so that onStartDataLoaded can set myUserId on both delegates before any
        // row binds.
        publicationDelegate = PublicationDelegate(this, callback = this, recyclerView = rvPublication)
        commentDelegate = PublicationCommentDelegate(this, this)
        adapter.delegatesManager
                .addDelegate(publicationDelegate)
                .addDelegate(LikesViewerDelegate(this, ::onFirstLikerClick, ::showLikers))
                .addDelegate(ShowPrevCommentsDelegate(this, ::onShowPrevCommentsClick))
                .addDelegate(commentDelegate)
        rvPublication.layoutManager = LinearLayoutManager(this)
        (rvPublication.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvPublication.adapter = adapter
    }

    private fun initCommentBox() {
        mediaAdapter = DelegationAdapter()
        // The remove callback also passes the strip itself, so removeAttachment can hide it once
        // it is empty.
        mediaAdapter.delegatesManager.addDelegate(AttachedMediaDelegate(
                this,
                ImageWithTokenBinder(this),
                uriExtractor,
                { position -> removeAttachment(mediaAdapter, rvAttachedMedia, position) },
                ::openPickedMedia))
        // Both strips scroll horizontally and stay hidden until the first item is added.
        rvAttachedMedia.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvAttachedMedia.adapter = mediaAdapter

        filesAdapter = DelegationAdapter()
        filesAdapter.delegatesManager.addDelegate(AttachedFilesDelegate(this) { position ->
            removeAttachment(filesAdapter, rvAttachedFiles, position)
        })
        rvAttachedFiles.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvAttachedFiles.adapter = filesAdapter

        // Taps on the box's buttons: attach opens the action list, send submits, and cancel asks
        // the presenter to leave edit mode.
        ivAttach.onClick { showAttachDialog() }
        ivSend.onClick { sendComment() }
        ivCancelEditing.onClick { presenter.releaseCommentEditing() }
    }

    /**
     * The dialog is closed before the presenter stops, so no progress window outlives the
     * activity.
     */
    override fun onDestroy() {
        dismissLoadingDialog()
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Saves the shown post (synchronously, to prefs) for the list that opened this screen, which
     * reads it back on RESULT_OK.
     */
    override fun finish() {
        // When the post never loaded, no result is set, and the caller gets the platform's default
        // RESULT_CANCELED.
        post?.let {
            // A deleted post is not saved. The caller learns of the deletion from the flag alone.
            if (!isPostDeleted) presenter.savePublication(it)
            setResult(Activity.RESULT_OK, Intent()
                    .putExtra(EXTRA_POST_ID, it.id)
                    .putExtra(EXTRA_IS_POST_DELETED, isPostDeleted))
        }
        super.finish()
    }

    /**
     * Any other request code, or a cancelled edit, leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The editor leaves the edited post in prefs, from where the presenter reads it.
        if (requestCode == REQUEST_EDIT_POST && resultCode == Activity.RESULT_OK) {
            presenter.changePublication()
        }
    }

    /**
     * Passes the grant results on to the two-argument onRequestPermissionsResult used by the
     * permission section below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Returns to the loading state before asking again; the answer comes back through
     * onStartDataLoaded or showError.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.reloadPublication()
    }

    // Presenter's view

    override fun onStartDataLoaded(user: User, post: Post, comments: List<Post.Comment>, hasMoreComments: Boolean) {
        // For example, a post with likes and more comments on the server becomes the rows [post,
        // likes, previous-comments, c1…cn].
        this.post = post
        // The ids are given to the delegates before any row binds.
        publicationDelegate.myUserId = user.id
        commentDelegate.myUserId = user.id
        commentDelegate.hasMoreComments = hasMoreComments

        // The rows are cleared first, so a second load (such as after reloadAction) does not add
        // duplicate rows.
        adapter.clear()
        adapter.add(post)
        // Must run after the post is added, since bindLikes inserts its row at POST_POSITION + 1.
        bindLikes(post)
        if (hasMoreComments) adapter.add(ShowPrevCommentsDelegate.Item())
        adapter.addAll(comments)
        switchToMain()
    }

    /**
     * Older comments go above the ones shown, in place of the "previous comments" row, which stays
     * only while there are more.
     */
    override fun showMoreComments(comments: List<Post.Comment>, hasMoreComments: Boolean) {
        // Trace: rows [post, likes, prev, c3, c4] and older [c1, c2]. With more to come, prev is
        // reset and c1 and c2 go in at index 3. Without more, prev is removed and they go in at
        // index 2, giving [post, likes, c1, c2, c3, c4].
        commentDelegate.hasMoreComments = hasMoreComments
        val index = adapter.items.indexOfFirst { it is ShowPrevCommentsDelegate.Item }
        // When the "previous comments" row is gone, the comments have nowhere to go and are
        // dropped.
        if (index < 0) return
        if (hasMoreComments) {
            // The fresh Item clears the loading state that onShowPrevCommentsClick put on this
            // row.
            adapter.replace(ShowPrevCommentsDelegate.Item(), index)
            adapter.addAll(comments, index + 1)
        } else {
            adapter.remove(index)
            adapter.addAll(comments, index)
        }
    }

    /**
     * finish then reports the deletion to the caller and skips saving the post.
     */
    override fun onPublicationDeleted() {
        isPostDeleted = true
        finish()
    }

    /**
     * Also called from removeCommentFromList and changePoll, so `post` and row 0 never drift
     * apart.
     */
    override fun changePost(post: Post) {
        this.post = post
        adapter.replace(post, POST_POSITION)
        bindLikes(post)
    }

    override fun showMaxAttachmentsToast(maxCount: Int) {
        toast(getString(R.string.publication_max_attachments, maxCount))
    }

    override fun onMediaPicked(imagePath: Uri) {
        // The video check runs before the limit check. A rejected pick never reaches the strip.
        if (!isVideoAllowed && uriExtractor.getContentType(imagePath) == ContentType.VIDEO) {
            showUploadVideoNotAllowedError()
            return
        }
        // Media and files share one limit. For example, 6 media plus 4 files already block an 11th
        // item.
        if (attachmentsCount() >= MAX_ATTACHMENTS_COUNT) {
            showMaxAttachmentsToast(MAX_ATTACHMENTS_COUNT)
            return
        }
        // The strip is made visible on its first item; removeAttachment and hideAttachmentRVs hide
        // it again.
        mediaAdapter.add(imagePath)
        rvAttachedMedia.visibility = View.VISIBLE
    }

    override fun onFilePicked(attachment: Attachment) {
        if (attachmentsCount() >= MAX_ATTACHMENTS_COUNT) {
            showMaxAttachmentsToast(MAX_ATTACHMENTS_COUNT)
            return
        }
        filesAdapter.add(attachment)
        rvAttachedFiles.visibility = View.VISIBLE
    }

    /**
     * Both strips are emptied and hidden. onMessageSended calls this once a comment has gone out.
     */
    override fun hideAttachmentRVs() {
        mediaAdapter.clear()
        filesAdapter.clear()
        rvAttachedMedia.visibility = View.GONE
        rvAttachedFiles.visibility = View.GONE
    }

    /**
     * Decides whether the attach menu offers video.
     */
    override fun showVideoButton(it: Boolean) {
        // Also used by onMediaPicked to reject a video that was picked anyway.
        isVideoAllowed = it
    }

    override fun showLoadingDialog() {
        // Indeterminate and not cancelable, so the user cannot close it; only dismissLoadingDialog
        // does.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun showUploadVideoNotAllowedError() {
        toast(R.string.publication_upload_video_not_allowed)
    }

    override fun showMyCommentAlert(comment: Post.Comment) {
        val actions = mutableListOf<Pair<Int, () -> Unit>>()
        // A null isEditable counts as editable; only an explicit false hides the edit entry.
        if (comment.isEditable != false) {
            actions += R.string.publication_edit to { presenter.editComment(comment) }
        }
        // Delete is always offered for one's own comments, and it asks for confirmation before it
        // reaches the presenter.
        actions += R.string.publication_delete to {
            AlertDialog.Builder(this)
                    .setMessage(R.string.publication_comment_delete_question)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ -> presenter.deleteComment(comment) }
                    .show()
        }
        showActions(actions)
    }

    override fun showUserCommentAlert(comment: Post.Comment) {
        // Other people's comments offer only a reply.
        showActions(listOf(R.string.publications_reply to { replyTo(comment) }))
    }

    private fun showActions(actions: List<Pair<Int, () -> Unit>>) {
        // Labels and handlers come from the same list, so the tapped index `which` picks the
        // matching handler.
        AlertDialog.Builder(this)
                .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
                .show()
    }

    override fun removeCommentFromList(comment: Post.Comment) {
        // When the comment row is already gone, the list is left as it is, but the post's count is
        // still lowered.
        val index = indexOfComment(comment.id)
        if (index >= 0) adapter.remove(index)
        // The post keeps its count right for the list it goes back to.
        post?.let {
            // For example, count 5 with comment 7 removed gives count 4 and data without id 7. The
            // count drops even when data did not hold that comment.
            val comments = it.comments.copy(
                    count = it.comments.count - 1,
                    data = it.comments.data.filter { c -> c.id != comment.id })
            changePost(it.copy(comments = comments))
        }
    }

    /**
     * Starts editing a comment: its text goes into the box, and the next send edits it.
     */
    override fun setCommentText(text: String?) {
        etComment.setText(text)
        // The cursor goes to the end of the text; the editing bar then shows that the next send is
        // an edit.
        etComment.setSelection(etComment.text.length)
        vgEditing.visibility = View.VISIBLE
        focusedCallback(etComment)
    }

    override fun releaseCommentEditing() {
        // The text is cleared and the bar hidden. The send button is enabled again in case an edit
        // send was still pending.
        etComment.text.clear()
        vgEditing.visibility = View.GONE
        ivSend.isEnabled = true
    }

    override fun onMessageSended(comment: Post.Comment) {
        // The box is reset first, then the new comment goes to the end of the list.
        etComment.text.clear()
        ivSend.isEnabled = true
        hideAttachmentRVs()
        hideSoftKeyboard()
        adapter.add(comment)
        // itemCount - 1 is the comment that was just added.
        rvPublication.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * The row is found by the comment's id, since the rows above the comments (likes, previous
     * comments) shift the presenter's index.
     */
    override fun onMessageUpdated(comment: Post.Comment, index: Int) {
        val position = indexOfComment(comment.id)
        if (position >= 0) adapter.replace(comment, position)
    }

    override fun changeComment(comment: Post.Comment, adapterPos: Int) {
        // The position is used as given, with no lookup by id, so it must still point at this
        // comment's row.
        adapter.replace(comment, adapterPos)
    }

    override fun changePoll(adapterPosition: Int, pollData: Post.PollData, isRepost: Boolean) {
        // The row at adapterPosition must be the Post; the cast fails on any other row.
        val post = adapter.items[adapterPosition] as Post
        // Having voted for any option blocks further option clicks and offers a revote.
        val isVoted = pollData.options.map { it.votes.isVoted }.contains(true)
        val newPost = if (isRepost) {
            // For a repost, only the first shared message is updated, and the shared list is
            // rebuilt with that single message.
            val newSubPost = post.sharedMessages.data[0].copy(pollData = pollData)
            post.copy(sharedMessages = post.sharedMessages.copy(data = listOf(newSubPost)),
                    isVotingBlocked = isVoted, isShowingRevoteButton = isVoted)
        } else {
            post.copy(pollData = pollData, isVotingBlocked = isVoted, isShowingRevoteButton = isVoted)
        }
        // changePost writes to POST_POSITION. This matches adapterPosition because the post is
        // always row 0.
        changePost(newPost)
    }

    override fun showEmpty() {
        switchToEmpty()
    }

    /**
     * Before the post has loaded the error takes the screen; afterwards it is a toast, and the
     * send button and the "previous comments" row are usable again.
     */
    override fun showError(message: String?) {
        if (post == null) {
            tvErrorMessage.text = message
            switchToError()
            return
        }
        // A null message shows no toast, but the send button and the "previous comments" row are
        // still reset.
        message?.let { toast(it) }
        ivSend.isEnabled = true
        // A fresh Item takes the loading state off the row after a failed load of older comments.
        val index = adapter.items.indexOfFirst { it is ShowPrevCommentsDelegate.Item }
        if (index >= 0) adapter.replace(ShowPrevCommentsDelegate.Item(), index)
    }

    // Rows

    private fun bindLikes(post: Post) {
        // There are three cases: with no likers the row is removed; when the row exists it is
        // replaced; otherwise it is added right under the post. For example, a first liker and 12
        // likes give Item(liker, 12).
        val index = adapter.items.indexOfFirst { it is LikesViewerDelegate.Item }
        val liker = post.likes.users.firstOrNull()
        when {
            liker == null -> if (index >= 0) adapter.remove(index)
            index >= 0 -> adapter.replace(LikesViewerDelegate.Item(liker, post.likes.count), index)
            else -> adapter.add(LikesViewerDelegate.Item(liker, post.likes.count), POST_POSITION + 1)
        }
    }

    private fun onFirstLikerClick() {
        // Uses the first liker, the same user the likes row shows.
        post?.likes?.users?.firstOrNull()?.let { onUserClick(it) }
    }

    private fun showLikers() {
        val users = post?.likes?.users ?: return
        AlertDialog.Builder(this)
                .setTitle(R.string.publication_likes_title)
                .setItems(users.map { it.fullName.orEmpty() }.toTypedArray()) { _, which -> onUserClick(users[which]) }
                .show()
    }

    private fun onShowPrevCommentsClick(position: Int) {
        // A negative position is ignored; RecyclerView reports -1 for a row that is no longer laid
        // out.
        if (position < 0) return
        // The row stays in its loading state until showMoreComments or showError replaces it.
        adapter.replace(ShowPrevCommentsDelegate.Item(isLoading = true), position)
        presenter.loadMoreComments()
    }

    /**
     * Returns -1 when no comment row has this id; every caller checks for that.
     */
    private fun indexOfComment(id: Long) = adapter.items.indexOfFirst { it is Post.Comment && it.id == id }

    /**
     * Null when the position is out of range or the row is not a comment, so stale positions do
     * nothing.
     */
    private fun commentAt(position: Int) = adapter.items.getOrNull(position) as? Post.Comment

    // Comment box

    private fun attachmentsCount() = mediaAdapter.itemCount + filesAdapter.itemCount

    private fun showAttachDialog() {
        // The limit is checked before the menu opens, and checked again when the picked item
        // arrives.
        if (attachmentsCount() >= MAX_ATTACHMENTS_COUNT) {
            showMaxAttachmentsToast(MAX_ATTACHMENTS_COUNT)
            return
        }
        val actions = mutableListOf<Pair<Int, () -> Unit>>(
                R.string.publication_attach_photo to { presenter.makePhotoByCamera() },
                R.string.publication_attach_photo_gallery to { presenter.pickPhotoFromGallery() })
        // The two video entries appear only while the presenter allows video.
        if (isVideoAllowed) {
            actions += R.string.publication_attach_video to { presenter.makeVideoByCamera() }
            actions += R.string.publication_attach_video_gallery to { presenter.pickVideoFromGallery() }
        }
        // The file entry goes through the storage permission check; attachFile runs once it is
        // granted.
        actions += R.string.publication_attach_file to { attachFileWithPermissionCheck() }
        showActions(actions)
    }

    private fun removeAttachment(attachments: DelegationAdapter, list: RecyclerView, position: Int) {
        if (position < 0) return
        attachments.remove(position)
        // The strip is hidden once its last item is removed.
        if (attachments.isEmpty) list.visibility = View.GONE
    }

    private fun openPickedMedia(position: Int) {
        val uri = mediaAdapter.items.getOrNull(position) as? Uri ?: return
        // Only photos open full screen; tapping a picked video does nothing.
        if (uriExtractor.getContentType(uri) == ContentType.PHOTO) {
            startActivity(FullScreenActivity.createIntent(this, listOf(FullscreenData(uri.toString()))))
        }
    }

    /**
     * Sends a new comment with the picked media and files, or the edited text of the comment
     * under edit. The button stays disabled until the presenter answers.
     */
    private fun sendComment() {
        val text = etComment.text.toString()
        // Nothing is sent when the text is blank and there are no attachments. Blank text with a
        // photo is still sent.
        if (text.isBlank() && attachmentsCount() == 0) return
        // The button is enabled again by onMessageSended, releaseCommentEditing or showError.
        ivSend.isEnabled = false
        // Picked files are passed as file Uris built from their url; attachments with no url are
        // left out.
        presenter.sendComment(
                text,
                mediaAdapter.items.filterIsInstance<Uri>(),
                filesAdapter.items.filterIsInstance<Attachment>().mapNotNull { it.url?.let { path -> Uri.fromFile(File(path)) } })
    }

    private fun replyTo(comment: Post.Comment) {
        // Authors without a name get no reply prefix. For example, a comment by "Ann" puts "Ann, "
        // at the start of the box.
        val name = comment.author.fullName ?: return
        etComment.text.insert(0, "$name, ")
        etComment.setSelection(etComment.text.length)
        focusedCallback(etComment)
    }

    // Permissions (PublicationActivityPermissionsDispatcher)

    fun attachFile() {
        // Reached through attachFileWithPermissionCheck once storage access is granted.
        presenter.pickFileFromGallery()
    }

    /**
     * The click is logged even when the attachment has no url and nothing is downloaded.
     */
    fun downloadFile(attachment: Attachment) {
        Amplitude.getInstance().logEvent("Publication: clicked on file")
        attachment.url?.let { presenter.downloadFile(it, attachment.name) }
    }

    /**
     * A plain denial only explains why the permission is needed.
     */
    fun onDeniedForAttachFile() {
        toast(R.string.publications_alert_permission_explanation_storage)
    }

    /**
     * When the user has chosen never to be asked again, only the system settings can grant access,
     * so the alert offers to open them.
     */
    fun onNeverForAttachFile() {
        showOpenSettingsAlert()
    }

    /**
     * Same message as for attaching a file.
     */
    fun onDeniedForFileRead() {
        toast(R.string.publications_alert_permission_explanation_storage)
    }

    fun onNeverForFileRead() {
        showOpenSettingsAlert()
    }

    /**
     * Offers to open the app's system settings; the dialog can be dismissed without choosing.
     */
    private fun showOpenSettingsAlert() {
        AlertDialog.Builder(this)
                .setMessage(R.string.publications_alert_permission_explanation_storage)
                .setPositiveButton(R.string.permissions_alert_open_settings) { _, _ -> ContextUtils.openAppSettings(this) }
                .setCancelable(true)
                .show()
    }

    // The post's callbacks

    private fun postAt(position: Int) = adapter.items[position] as Post

    override fun onItemMenuClick(view: View, position: Int) {
        // Entries are added only as their flags allow, so the popup can show with no entries at
        // all.
        val post = postAt(position)
        val popup = PopupMenu(this, view, Gravity.END)
        with(popup.menu) {
            if (post.isShowingMenu) {
                if (presenter.isEditablePost()) {
                    add(R.string.publications_popup_edit).setOnMenuItemClickListener {
                        // The editor's result returns through onActivityResult with
                        // REQUEST_EDIT_POST.
                        startActivityForResult(EditPostActivity.editPost(this@PublicationActivity, post.id), REQUEST_EDIT_POST)
                        true
                    }
                }
                if (post.canDeletePost) {
                    add(R.string.publications_popup_delete).setOnMenuItemClickListener {
                        AlertDialog.Builder(this@PublicationActivity)
                                .setMessage(R.string.publication_delete_question)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok) { _, _ -> presenter.deletePublication() }
                                .show()
                        true
                    }
                }
            }
            if (post.isShowingRevoteButton) {
                add(R.string.publication_revote).setOnMenuItemClickListener {
                    // The flags are cleared in place, then a vote with no options is sent.
                    post.isVotingBlocked = false
                    post.isShowingRevoteButton = false
                    // When the outer post has no poll of its own, the poll belongs to the first
                    // shared message, and that message's id is voted on.
                    val isRepost = post.pollData == null
                    val pollPostId = if (isRepost) post.sharedMessages.data[0].id else post.id
                    presenter.votePost(pollPostId, listOf(), isRepost, position)
                    true
                }
            }
            // Only posts by other users can be reported.
            if (!presenter.isAuthorMyUser(post)) {
                add(R.string.publication_complain).setOnMenuItemClickListener {
                    startActivity(ComplaintActivity.openPostComplaint(this@PublicationActivity, post.id))
                    true
                }
            }
        }
        popup.show()
    }

    override fun onItemShareClick(view: View, position: Int) {
        val post = postAt(position)
        // With baseUrl "<base>" and post id 42 this is "<base>/UserItems/Details/42".
        val shareUrl = "${settings.baseUrl}/UserItems/Details/${post.id}"
        val popup = PopupMenu(this, view, Gravity.END)
        with(popup.menu) {
            add(R.string.publication_share).setOnMenuItemClickListener {
                startActivity(GroupsListActivity.forRepostInGroup(this@PublicationActivity, post.id))
                true
            }
            add(R.string.publication_share_to_chat).setOnMenuItemClickListener {
                // With no apiUrl the chat share goes through MainPublicationsListFragment;
                // otherwise it goes through ShareActivity.
                startActivity(
                        if (settings.apiUrl == null) MainPublicationsListFragment.getSharingChatIntent(this@PublicationActivity, shareUrl)
                        else ShareActivity.createTextIntent(this@PublicationActivity, shareUrl))
                true
            }
            add(R.string.publication_share_somewhere_else).setOnMenuItemClickListener {
                // The link goes out as plain text through the system chooser.
                val sendIntent = Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, shareUrl)
                        .setType("text/plain")
                startActivity(Intent.createChooser(sendIntent, null))
                true
            }
        }
        popup.show()
    }

    override fun onUserClick(position: Int) {
        // The author of the post in that row; the overload below takes the user directly.
        startActivity(UserProfileActivity.createIntent(this, postAt(position).author.id))
    }

    override fun onUserClick(user: Post.UserShortInfo) {
        startActivity(UserProfileActivity.createIntent(this, user.id))
    }

    override fun onLikeClick(position: Int) {
        // The presenter gets the whole post from the row.
        presenter.changePostLikeState(postAt(position))
    }

    override fun focusedCallback(view: View?) {
        // A null view does nothing. Inside run, `this` is the view, while getSystemService
        // resolves to the activity's.
        view?.run {
            requestFocus()
            // Waits 200 ms after requestFocus before showing the keyboard.
            postDelayed({
                val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.showSoftInput(this, 0)
            }, 200)
        }
    }

    override fun onAddNewVariant(text: String, position: Int) {
        // The new option text goes to the presenter along with the post and its row position.
        presenter.addNewPollOption(postAt(position), text, position)
    }

    override fun onFileAttachmentClick(attachment: Attachment) {
        // The router decides how to open the attachment; downloads go through the permission path
        // set up in onCreate.
        attachmentRouter.process(this, attachment)
    }

    override fun onImageAttachmentClick(images: List<Attachment>, pos: Int) {
        // Images without a large url are left out; the small url becomes the thumbnail.
        startActivity(FullScreenActivity.createIntent(
                this,
                images.mapNotNull { attachment ->
                    attachment.image?.urlLarge?.let { FullscreenData(imageUri = it, thumbnail = attachment.image?.urlSmall) }
                },
                pos))
    }

    override fun onGroupClick(position: Int) {
        // A post with no group does nothing.
        postAt(position).group?.id?.let { startActivity(GroupActivity.createIntent(this, it)) }
    }

    override fun onRepostClick(position: Int) {
        // Opens another copy of this screen for the shared post.
        startActivity(createIntent(this, postAt(position).sharedMessages.data[0].id))
    }

    override fun onRepostGroupClick(position: Int) {
        postAt(position).sharedMessages.data[0].group?.id?.let { startActivity(GroupActivity.createIntent(this, it)) }
    }

    override fun onRepostUserClick(position: Int) {
        onUserClick(postAt(position).sharedMessages.data[0].author)
    }

    override fun onAddEventToCalendarClick(position: Int) {
        // Only posts with event data have a calendar action.
        postAt(position).eventData?.let { startActivity(EventToCalendarIntentCreator.createIntent(it)) }
    }

    /**
     * A banner opens its link (in the app when it points at the base URL); otherwise the
     * announcement image opens full screen.
     */
    override fun onAnnouncementImageClick(position: Int) {
        val post = postAt(position)
        val banner = post.targetBanner
        if (banner != null) {
            val uri = Uri.parse(banner.url)
            val baseUrl = settings.baseUrl
            // Matched with contains, not as a prefix: any link holding the base URL is opened in
            // the app through deep links.
            val intent = if (baseUrl != null && banner.url.contains(baseUrl)) {
                DeeplinksActivity.createIntent(this, uri)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            // If no activity can handle the link, the error is only logged.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else {
            showAnnouncementImage(post)
        }
    }

    override fun onRepostAnnouncementImageClick(position: Int) {
        // Uses the first shared message's images.
        showAnnouncementImage(postAt(position).sharedMessages.data[0])
    }

    private fun showAnnouncementImage(post: Post) {
        // Nothing opens when there is no large image; the small one is passed as the thumbnail.
        post.announcementImages?.largeImage?.let {
            startActivity(FullScreenActivity.createIntent(this, listOf(FullscreenData(it, post.announcementImages.smallImage)), 0))
        }
    }

    override fun onBadgeClick(position: Int, isRepost: Boolean) {
        // For a repost, the badge comes from the first shared message.
        val post = postAt(position).let { if (isRepost) it.sharedMessages.data[0] else it }
        post.attachedBadge?.let { startActivity(RewardInfoActivity.createIntent(this, it.id)) }
    }

    override fun onWikiClick(wikiShort: AttachedWikiesShort) {
        // Opens the attached wiki page by its id and name.
        startActivity(WikiActivity.createIntent(this, wikiShort.id, wikiShort.name))
    }

    override fun onPollOptionClick(clickedItem: Any, options: List<Int>, optionIndex: Int, adapterPosition: Int,
                                   pollOptionsManager: PollOptionsManager, isRepost: Boolean) {
        // A blocked vote returns before the presenter is asked.
        val item = postAt(adapterPosition)
        // Blocking is kept on the outer post, also for reposts.
        if (item.isVotingBlocked) return
        val post = if (isRepost) item.sharedMessages.data[0] else item
        // A post with no poll ignores the click.
        val pollData = post.pollData ?: return
        presenter.changeVoteState(post, options, clickedItem, optionIndex, adapterPosition,
                pollOptionsManager, isRepost, pollData.isMultipleChoice)
    }

    override fun onDetailsClick(adapterPosition: Int) {
        val post = postAt(adapterPosition)
        val pollData = post.pollData ?: return
        // Only the outer post's own poll has details; a post without one does nothing.
        startActivity(PollDetailsActivity.createIntent(context = this, poll = pollData, postId = post.id))
    }

    override fun onLinkClick(adapterPosition: Int, isRepost: Boolean) {
        val post = postAt(adapterPosition)
        val link = if (isRepost) post.sharedMessages.data[0].attachedLink else post.attachedLink
        // For a repost the link comes from the first shared message; a missing url does nothing.
        link?.url?.let { ContextUtils.showBrowserLink(this, it) }
    }

    override fun onVoteButtonClick(adapterPosition: Int) {
        // The presenter gets the post and its row position.
        presenter.onVoteButtonClick(postAt(adapterPosition), adapterPosition)
    }

    // The comments' callbacks

    override fun onCommentClick(position: Int) {
        // Rows that are not comments, or stale positions, are ignored through commentAt.
        commentAt(position)?.let { presenter.showCommentAlert(it) }
    }

    /**
     * Opens the profile of the comment's author.
     */
    override fun onCommentUserClick(position: Int) {
        commentAt(position)?.let { onUserClick(it.author) }
    }

    override fun onCommentLikeClick(position: Int) {
        // The row position goes along so that changeComment can replace this same row.
        commentAt(position)?.let { presenter.changeCommentLikeState(it, position) }
    }

    override fun onReplyClick(position: Int) {
        // Same as the reply entry in showUserCommentAlert.
        commentAt(position)?.let { replyTo(it) }
    }
}
