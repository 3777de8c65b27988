/*
 * Drives the screen for one publication. It first loads the current user and the post with its
 * last page of comments, then fetches more comments through a stored next-page URL. It also
 * handles sending, editing and deleting comments, optimistic likes, media and file picking,
 * downloads, and editing or deleting the post. Each action is an Rx chain, most observed on
 * `uiScheduler`, whose disposable is added to the inherited `subscriptions`, and results are
 * reported through `View`. `post` and `myUser` are set by `loadStartData`, and the like, ownership
 * and comment methods read them, so they depend on that load having finished; `currentComment`
 * decides whether `sendComment` creates or edits.
 */
package ru.brivavia.publications.publication

import android.net.Uri

import androidx.collection.LongSparseArray

import com.amplitude.api.Amplitude

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.observers.DisposableSingleObserver

import java.io.File
import java.util.Collections

import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.UploadFiles
import ru.brivavia.publications.AddOption
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.BasePublicationsPresenter
import ru.brivavia.publications.ChangeCommentLike
import ru.brivavia.publications.ChangePollVote
import ru.brivavia.publications.ChangePostLike
import ru.brivavia.publications.DeleteComment
import ru.brivavia.publications.DeletePublication
import ru.brivavia.publications.EditPublicationComment
import ru.brivavia.publications.GetEditedPost
import ru.brivavia.publications.GetMoreComments
import ru.brivavia.publications.GetPlainComment
import ru.brivavia.publications.GetPublication
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.Post
import ru.brivavia.publications.Publication
import ru.brivavia.publications.SaveEditedPost
import ru.brivavia.publications.SendPublicationComment
import ru.brivavia.publications.UpdateVotedOptions
import ru.brivavia.users.User
import ru.brivavia.utils.FileHandlingUtils
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

/**
 * `postId` is the publication used by every load, delete and comment call here. `changePollVote`
 * is passed in but not stored as a property.
 */
class PublicationPresenter(
        private val view: View,
        private val makePhotoByCamera: MakePhotoByCamera,
        private val pickPhotosFromGallery: PickPhotosFromGallery,
        private val makeVideoByCamera: MakeVideoByCamera,
        private val pickVideosFromGallery: PickVideosFromGallery,
        private val pickFilesFromGallery: PickFileFromGallery,
        private val authDataSource: AuthDataSource,
        private val getMyOfflineUser: GetMyOfflineUser,
        private val downloadFile: DownloadFile,
        private val getPublication: GetPublication,
        private val getMoreComments: GetMoreComments,
        private val deletePublication: DeletePublication,
        private val changePostLike: ChangePostLike,
        private val sendPublicationComment: SendPublicationComment,
        private val editPublicationComment: EditPublicationComment,
        private val changeCommentLike: ChangeCommentLike,
        changePollVote: ChangePollVote,
        private val uploadFiles: UploadFiles,
        private val saveEditedPost: SaveEditedPost,
        private val deleteComment: DeleteComment,
        private val getEditedPost: GetEditedPost,
        private val getPlainComment: GetPlainComment,
        private val updateVotedOptions: UpdateVotedOptions,
        private val addOption: AddOption,
        @UiThread private val uiScheduler: Scheduler,
        private val postId: Long
) : BasePublicationsPresenter(view, addOption, updateVotedOptions, uiScheduler) {
    /**
     * Becomes true once a comment page comes back with no `loadMoreUrl`. After that,
     * `loadMoreComments` makes no request until `reloadPublication` resets it.
     */
    private var isNoMoreData = false
    /**
     * Next-page cursor. It stays uninitialized when the first page has no next URL, so readers
     * must check `::loadMoreUrl.isInitialized` first.
     */
    private lateinit var loadMoreUrl: String

    /**
     * True while a post-like request is in flight. Taps that arrive meanwhile are ignored rather
     * than queued.
     */
    private var blockPostLikeChange = false
    /**
     * Holds a key for each comment id with a pending like request. Only the key's presence is
     * checked, never the stored value.
     */
    private val likeChangeBlocks: LongSparseArray<Boolean> = LongSparseArray()

    /**
     * The latest known post. Loads, like toggles and comment send or edit replace it, and reading
     * it before the first load throws because it is `lateinit`.
     */
    lateinit var post: Post
    /**
     * When non-null, the presenter is in edit mode and the next `sendComment` rewrites this
     * comment instead of posting a new one.
     */
    private var currentComment: Post.Comment? = null

    companion object {
        /**
         * Only used here as the default argument of `View.showMaxAttachmentsToast`.
         */
        private const val MAX_ATTACHMENTS_COUNT = 10
    }

    override fun start() {
        loadStartData()
    }

    /**
     * `loadMoreUrl` is not cleared here. It is overwritten if the new first page has a next URL,
     * and otherwise `isNoMoreData` becomes true again.
     */
    fun reloadPublication() {
        isNoMoreData = false
        loadStartData()
    }

    fun makePhotoByCamera() {
        // The camera yields a single file, so wrapping it in a list lets `getMedia` treat it like
        // a multi-file gallery pick.
        val result = makePhotoByCamera.execute(null)
                .map { Collections.singletonList(it) }
        getMedia(result)
    }

    fun pickPhotoFromGallery() {
        getMedia(pickPhotosFromGallery.execute(PickPhotosFromGallery.Params(true)))
    }

    fun makeVideoByCamera() {
        val result = makeVideoByCamera.execute(null)
                .map { Collections.singletonList(it) }
        getMedia(result)
    }

    fun pickVideoFromGallery() {
        getMedia(pickVideosFromGallery.execute(PickVideosFromGallery.Params(true)))
    }

    fun pickFileFromGallery() {
        // `isFile = true` makes `getMedia` build an `Attachment` for each file instead of passing
        // a `Uri` to the view.
        getMedia(pickFilesFromGallery.execute(PickFileFromGallery.Params(true)), isFile = true)
    }


    /**
     * Builds an `Attachment` from a local file and hands it to the view. The path is passed in
     * both the first and fourth positions, and the last four arguments are null.
     */
    fun onFilePicked(file: File) {
        Timber.i("File exists: ${file.exists()}")
        val path = file.path
        val mime = FileHandlingUtils.getMimeTypeFromLocal(path)
        val name = file.name

        // `File.length()` returns 0 for a missing file, so a vanished file still yields an
        // attachment, with size 0.
        val size = file.length()
        Timber.i("Path: $path, name: $name, mime: $mime")

        // `chosenFile` keeps the original `File` object on the attachment, next to its path.
        val attachment = Attachment(
                path,
                name,
                mime,
                path,
                size,
                null,
                null,
                null,
                null
        ).apply { chosenFile = file }
        view.onFilePicked(attachment)
    }

    /**
     * Subscribes and observes on `uiScheduler`. Files reach the view in reverse order; for
     * example, a pick of `[a, b, c]` produces callbacks for c, b, then a. Any error is logged and
     * its message shown.
     */
    private fun getMedia(action: Single<List<File>>, isFile: Boolean = false) {
        val subscriptions = subscriptions
        val disposable = action.subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribeWith(object : DisposableSingleObserver<List<File>>() {
                    override fun onSuccess(files: List<File>) {
                        for (file in files.asReversed()) {
                            if (isFile) {
                                onFilePicked(file)
                            } else {
                                view.onMediaPicked(Uri.fromFile(file))
                            }

                        }
                    }

                    override fun onError(error: Throwable) {
                        Timber.d(error)
                        view.showError(error.message)
                    }

                })
        subscriptions += disposable
    }

    /**
     * `zip` waits for both the offline user and the post, with comments limited to the last page.
     * If either source fails, the whole load goes to `processError` and no state is set.
     */
    private fun loadStartData() {
        val subscriptions = subscriptions
        val disposable = Single
                .zip(
                        getMyOfflineUser.execute(null),
                        getPublication.execute(GetPublication.Params(postId, Publication.CommentsMode.LAST_PAGE)),
                        BiFunction<User, Post, Pair<User, Post>> { myUser, post -> Pair(myUser, post) }
                )
                .observeOn(uiScheduler)
                .subscribe({ (user, post) ->
                    this.myUser = user
                    this.post = post

                    // The menu shows when the post can be either edited or deleted.
                    post.isShowingMenu = post.isEditable || post.canDeletePost

                    // Uses the post's own poll and falls back to the poll of its first shared
                    // message. `getOrNull(0)` yields null instead of throwing when there are no
                    // shared messages.
                    val poll = post.pollData ?: post.sharedMessages.data.getOrNull(0)?.pollData

                    if (poll == null) {
                        post.isShowingRevoteButton = false
                        post.isVotingBlocked = false
                    } else {
                        // Counts as voted if any option's `votes.isVoted` is true. For example,
                        // options `[false, true]` give true, which shows the revote button and
                        // blocks voting.
                        val isMeVoted = poll.options.map { it.votes.isVoted }.contains(true)
                        post.isShowingRevoteButton = isMeVoted
                        post.isVotingBlocked = isMeVoted
                    }

                    val comments = post.comments.data
                    // A null URL means the loaded page is the last one; otherwise the cursor is
                    // kept for `loadMoreComments`. The view receives `hasMoreComments =
                    // !isNoMoreData`.
                    if( post.comments.loadMoreUrl == null ) {
                        isNoMoreData = true
                    }else{
                        loadMoreUrl = post.comments.loadMoreUrl!!
                    }
                    view.onStartDataLoaded(user, post, comments, !isNoMoreData)
                }, this::processError)
        subscriptions += disposable
    }

    fun loadMoreComments() {
        // Without a cursor, replies at once with an empty list and no request. If the start load
        // has not set the cursor yet, `hasMoreComments` is still reported as true.
        if (isNoMoreData || !::loadMoreUrl.isInitialized) {
            val comments = emptyList<Post.Comment>()
            view.showMoreComments(comments, !isNoMoreData)
            return
        }
        val subscriptions = subscriptions
        val disposable = getMoreComments.execute(GetMoreComments.Params(loadMoreUrl))
                .observeOn(uiScheduler)
                .subscribe({ result ->
                    if( result.loadMoreUrl == null) {
                        isNoMoreData = true
                    }else{
                        loadMoreUrl = result.loadMoreUrl!!
                    }
                    view.showMoreComments(result.data, !isNoMoreData)
                }, this::processError)
        subscriptions += disposable
    }


    /**
     * Success does nothing here; only failures reach the view, through `processError`.
     */
    fun savePublication(post: Post) {
        val subscriptions = subscriptions
        val disposable = saveEditedPost.execute(SaveEditedPost.Params(post))
                .observeOn(uiScheduler)
                .subscribe({

                }, {
                    processError(it)
                })
        subscriptions += disposable
    }


    /**
     * The comment leaves the list only after the server confirms. Errors are logged and shown
     * directly instead of going through `processError`.
     */
    fun deleteComment(comment: Post.Comment) {
        val subscriptions = subscriptions
        val disposable = deleteComment.execute(DeleteComment.Params(comment))
                .observeOn(uiScheduler)
                .subscribe({
                    view.removeCommentFromList(comment)
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
        subscriptions += disposable
    }

    /**
     * Clears edit mode so that the next `sendComment` posts a new comment.
     */
    fun releaseCommentEditing() {
        currentComment = null
        view.releaseCommentEditing()
    }

    /**
     * There is no `observeOn`, so `showVideoButton` runs on whatever thread `myUser()` emits on. A
     * null `canUploadVideo` counts as allowed, since it maps to true.
     */
    fun checkIfVideoAvailable() {
        val subscriptions = subscriptions
        val disposable = authDataSource.myUser()
                .map { it.canUploadVideo }
                .subscribe({
                    view.showVideoButton(it ?: true)
                }, {
                    Timber.e(it)
                })
        subscriptions += disposable
    }

    /**
     * Fetches the comment's plain text. Edit mode is entered on success and on failure alike, and
     * on failure the field is filled with `bodyHtml` instead. This chain observes on
     * `AndroidSchedulers.mainThread()` rather than `uiScheduler`.
     */
    fun editComment(comment: Post.Comment) {
        val disposable = getPlainComment.execute(GetPlainComment.Params(commentId = comment.id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.setCommentText(it)
                    currentComment = comment
                }, {
                    Timber.e(it)
                    currentComment = comment
                    view.setCommentText(comment.bodyHtml)
                })

        subscriptions += disposable
    }

    /**
     * `doAfterTerminate` dismisses the loading dialog after either success or error.
     */
    fun deletePublication() {
        view.showLoadingDialog()
        val subscriptions = subscriptions
        val disposable = deletePublication.execute(DeletePublication.Params(postId))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.dismissLoadingDialog() }
                .subscribe({
                    view.onPublicationDeleted()
                }, {
                    processError(it)
                })
        subscriptions += disposable
    }

    /**
     * Optimistic toggle: the view changes before the request, and a failure reverts it. For
     * example, with `likedByMe` = true, the first call logs "removed like from post" and passes
     * false to `proceedLikeChange`. On error, the second call passes true.
     */
    fun changePostLikeState(post: Post) {
        if (blockPostLikeChange) {
            return
        }
        // Stores the caller's post so that `changeViewPostLikeState` copies that version.
        this.post = post
        blockPostLikeChange = true
        val likedByMe = LikesProcessor.isLikedByMe(myUser.id, post)

        changeViewPostLikeState(likedByMe)

        val subscriptions = subscriptions
        val disposable = changePostLike.execute(ChangePostLike.Params(likedByMe, post))
                .observeOn(uiScheduler)
                .doAfterTerminate { blockPostLikeChange = false }
                .subscribe({

                }, { changeViewPostLikeState(!likedByMe) })

        subscriptions += disposable
    }

    /**
     * Builds a copy of `post` with recomputed likes, stores it as the new `post`, and pushes it to
     * the view. The third argument of `proceedLikeChange` is `!isLiked`.
     */
    private fun changeViewPostLikeState(isLiked: Boolean) {
        val action = if (!isLiked) "liked post" else "removed like from post"
        Amplitude.getInstance().logEvent("Publication: $action")

        val newPost = post.copy(likes = LikesProcessor.proceedLikeChange(myUser, post, !isLiked))
        post = newPost
        view.changePost(post)
    }

    /**
     * Compares the comment author's id with `myUser`, so the start load must have finished.
     */
    private fun isMyComment(comment: Post.Comment): Boolean {
        return myUser.id == comment.author.id
    }

    fun showCommentAlert(comment: Post.Comment) {
        val isMine = isMyComment(comment)
        if (isMine) {
            view.showMyCommentAlert(comment)
        } else {
            view.showUserCommentAlert(comment)
        }
    }

    /**
     * In edit mode only the text is used; both attachment lists are ignored.
     */
    fun sendComment(message: String, mediaAttachments: List<Uri>?, fileAttachments: List<Uri>?) {
        if (currentComment == null) {
            sendNewComment(message, mediaAttachments, fileAttachments)
        } else {
            updateExistingComment(message)
        }
    }

    /**
     * `Uri.path` can be null, and such entries are dropped. A null list gives an empty one.
     */
    fun getFiles(files: List<Uri>?): List<String> = files?.mapNotNull { it.path } ?: ArrayList()

    /**
     * Media and file attachments are joined and uploaded first. Then the comment is sent with the
     * uploaded files, and finally the whole post is re-fetched with a null comments mode.
     */
    private fun sendNewComment(message: String, mediaAttachments: List<Uri>?, fileAttachments: List<Uri>?) {

        val messageImages = getFiles(mediaAttachments)
        val messageVideos = getFiles(fileAttachments)

        val subscriptions = subscriptions
        val disposable = uploadFiles
                .execute(UploadFiles.Params((messageImages + messageVideos).toMessageFiles()))
                .flatMapCompletable { files -> sendPublicationComment.execute(SendPublicationComment.Params(postId, message.trim(), files)) }
                .andThen(getPublication.execute(GetPublication.Params(postId, null)))
                .observeOn(uiScheduler)
                .subscribe({ result ->
                    post = result
                    // Treats the last comment in the refreshed list as the one just sent.
                    val comments = post.comments.data
                    view.onMessageSended(comments[comments.size - 1])
                    // Passes the updated comment count back to the previous screen
                    view.changePost(result)
                }, this::processError)
        subscriptions += disposable
    }

    /**
     * Finds the edited comment in the current post by id and returns -1 if it is absent. It
     * requires `currentComment` to be non-null, and `indexOf` scans the list a second time.
     */
    private fun getCommentIndex(): Int {
        for (c in post.comments.data) {
            if (c.id == currentComment!!.id) {
                return post.comments.data.indexOf(c)
            }
        }
        return -1
    }

    /**
     * Edits the comment, then re-fetches the post so the updated comment and counts come from the
     * server.
     */
    private fun updateExistingComment(text: String) {
        val subscriptions = subscriptions
        val disposable = editPublicationComment.execute(EditPublicationComment.Params(currentComment!!.id, text.trim()))
                .andThen(getPublication.execute(GetPublication.Params(postId, null)))
                .observeOn(uiScheduler)
                .subscribe({ result ->
                    post = result
                    val commentIndex = getCommentIndex()
                    // `currentComment` is cleared before the view callbacks run, so the presenter
                    // is out of edit mode whatever the view does next.
                    currentComment = null
                    view.apply {
                        if (commentIndex >= 0) {
                            // The view receives `index + 1`; for example, a comment at index 2 is
                            // reported as 3. When the comment is missing from the refreshed page,
                            // only `changePost` and `releaseCommentEditing` run.
                            onMessageUpdated(post.comments.data[commentIndex], commentIndex + 1)
                        }
                        changePost(result)
                        releaseCommentEditing()
                    }
                }, this::processError)
        subscriptions += disposable
    }

    /**
     * Guards each comment separately, so likes on different comments can be pending at the same
     * time, but a second tap on the same comment is ignored.
     */
    fun changeCommentLikeState(comment: Post.Comment, adapterPos: Int) {
        if (likeChangeBlocks.indexOfKey(comment.id) >= 0) {
            return
        }
        likeChangeBlocks.put(comment.id, true)
        val likedByMe = LikesProcessor.isLikedByMe(myUser.id, comment)
        val newComment = changeViewCommentLikeState(comment, adapterPos, likedByMe)

        val subscriptions = subscriptions
        val disposable = changeCommentLike.execute(ChangeCommentLike.Params(likedByMe, comment))
                .observeOn(uiScheduler)
                .doAfterTerminate { removeChangeBlock(likeChangeBlocks, comment.id) }
                .subscribe({
                }, {
                    // The revert starts from `newComment`, the already-toggled copy, so it flips
                    // the likes back instead of applying the change twice.
                    changeViewCommentLikeState(newComment, adapterPos, !likedByMe)
                })

        subscriptions += disposable
    }

    /**
     * Logs the analytics event, then pushes a comment copy with recomputed likes to the adapter
     * position. It returns that copy so the caller can revert from it.
     */
    private fun changeViewCommentLikeState(comment: Post.Comment, adapterPos: Int, isLiked: Boolean): Post.Comment {
        val action = if (!isLiked) "liked comment" else "removed like from comment"
        Amplitude.getInstance().logEvent("Publication: $action")

        val newLikes = LikesProcessor.proceedLikeChange(myUser, comment, !isLiked)
        val newComment = comment.copy(likes = newLikes)
        view.changeComment(newComment, adapterPos)
        return newComment
    }

    /**
     * The downloaded result is ignored; only errors are reported, through `processError`.
     */
    internal fun downloadFile(sourceUrl: String, filename: String) {
        val subscriptions = subscriptions
        val disposable = downloadFile
                .execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe({

                }, this::processError)
        subscriptions += disposable
    }

    fun isEditablePost(): Boolean {
        // Delegates to the base-class check using the loaded `post`.
        return isEditablePost(post)
    }

    fun changePublication() {
        val subscriptions = subscriptions
        // Called with null params. The result replaces the post on screen, and errors are only
        // logged.
        val disposable = getEditedPost.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    view.changePost(it)
                }, {
                    Timber.e(it)
                })

        subscriptions += disposable
    }

    /**
     * Callbacks the presenter uses to drive the screen. All of them are invoked from the chains
     * above, on the thread each chain observes on.
     */
    interface View : BasePublicationsPresenter.View {

        fun onStartDataLoaded(
          user: User,
          post: Post,
          comments: List<Post.Comment>,
          hasMoreComments: Boolean
        )


        fun showMoreComments(
                comments: List<Post.Comment>,
                hasMoreComments: Boolean
        )

        fun onPublicationDeleted()
        fun changePost(post: Post)

        /**
         * Defaults to `MAX_ATTACHMENTS_COUNT`.
         */
        fun showMaxAttachmentsToast(maxCount: Int = MAX_ATTACHMENTS_COUNT)

        fun onMediaPicked(imagePath: Uri)
        fun onFilePicked(attachment: Attachment)

        fun hideAttachmentRVs()

        fun showVideoButton(it: Boolean)
        fun showLoadingDialog()
        fun showUploadVideoNotAllowedError()
        fun showMyCommentAlert(comment: Post.Comment)
        fun showUserCommentAlert(comment: Post.Comment)
        fun removeCommentFromList(comment: Post.Comment)
        fun setCommentText(text: String?)
        fun releaseCommentEditing()

        fun onMessageSended(comment: Post.Comment)
        fun onMessageUpdated(comment: Post.Comment, index: Int)
        fun changeComment(comment: Post.Comment, adapterPos: Int)

        fun dismissLoadingDialog()
    }
}
