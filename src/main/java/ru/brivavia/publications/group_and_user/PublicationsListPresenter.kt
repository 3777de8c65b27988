/*
 * Presents a paged list of publications from one source: a user, a group, a topic label or the
 * news feed, picked from the constructor arguments. In list mode, start loads the offline user and
 * then the first page. Each page's posts get their menu and poll flags set, their image urls
 * passed to the view for prefetching, and the raw response saved to PublicationsBase. Later pages
 * follow the loadMoreUrl of the previous response and stop once a response has none. Likes change
 * optimistically and are blocked per post id, and all results reach the view on the UI scheduler.
 */
package ru.brivavia.publications.group_and_user

import androidx.collection.LongSparseArray

import io.reactivex.Scheduler

import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.data.databases.PublicationsBase
import ru.brivavia.files.DownloadFile
import ru.brivavia.publications.AddOption
import ru.brivavia.publications.BasePublicationsPresenter
import ru.brivavia.publications.ChangePollVote
import ru.brivavia.publications.ChangePostLike
import ru.brivavia.publications.DeletePublication
import ru.brivavia.publications.GetEditedPost
import ru.brivavia.publications.GetGroupPublications
import ru.brivavia.publications.GetPublicationsByTopicLabel
import ru.brivavia.publications.GetUserPublications
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.LoadNews
import ru.brivavia.publications.Post
import ru.brivavia.publications.UpdateVotedOptions
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class PublicationsListPresenter(
        private val view: View,
        private val getMyOfflineUser: GetMyOfflineUser,
        private val getUserPublications: GetUserPublications,
        private val getGroupPublications: GetGroupPublications,
        private val getPublicationsByTopicLabel: GetPublicationsByTopicLabel,
        private val loadNews: LoadNews,
        private val deletePublication: DeletePublication,
        private val changePostLike: ChangePostLike,
        changePollVote: ChangePollVote,
        private val getEditedPost: GetEditedPost,
        private val downloadFile: DownloadFile,
        private val updateVotedOptions: UpdateVotedOptions,
        private val addOption: AddOption,
        @UiThread private val uiScheduler: Scheduler,
        private val userId: Long? = null,
        private val groupId: Long? = null,
        private val label: String? = null,
        private val isNews: Boolean
) : BasePublicationsPresenter(view, addOption, updateVotedOptions, uiScheduler) {

    /**
     * Sent with every request, incremented after each successful load and reset to 0 by
     * reloadPublications.
     */
    var page = 0
    private var loadMoreUrl: String? = null
    /**
     * Set once a response arrives with a null loadMoreUrl; from then on loadMorePublications
     * answers with an empty list and sends no request.
     */
    private var isNoMoreData = false
    /**
     * False means search mode: start only loads myUser, and reload and load-more never query a
     * source.
     */
    var isNotForSearch = true

    /**
     * Built once at construction, so the cache key and id stay fixed for this presenter's
     * lifetime.
     */
    private var publicationsBase = PublicationsBase(getPublicationsKey(), getPublicationsId())

    // Ids of posts whose like change request is still in flight
    private var likeChangeBlocks = LongSparseArray<Boolean>()

    /**
     * Uses the same userId > groupId > label > isNews priority as getPosts, so the cache key
     * matches the source that was actually queried.
     */
    private fun getPublicationsKey() = when {
        userId != null -> "KEY_USER_PUBLICATIONS"
        groupId != null -> "KEY_GROUP_PUBLICATIONS"
        label == null && isNews -> "KEY_NEWS_PUBLICATIONS"
        else -> "KEY_TOPICS_PUBLICATIONS"
    }

    /**
     * Falls back from userId to groupId to label; when all three are null, label.toString() gives
     * the string "null".
     */
    private fun getPublicationsId() = userId?.toString()
            ?: groupId?.toString() ?: label.toString()

    override fun start() {
        if (isNotForSearch) {
            loadStartData()
        } else if (!isNotForSearch) {
            // In search mode only myUser is filled, so like handling can still read the current
            // user's id.
            loadMe()
        }
    }

    fun changeClosedPublication(postId: Long, adapterPos: Int) {
        // Takes the latest edited post and replaces the row only if its id matches postId, so an
        // edit of any other post is ignored.
        subscriptions += getEditedPost.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    if (it.id == postId) {
                        view.changePost(adapterPos, it)
                    }
                }, {
                    Timber.e(it)
                })
    }

    fun reloadPublications() {
        page = 0
        isNoMoreData = false
        loadMoreUrl = null
        // The view drops its read-more states because the rows will be refilled from page 0.
        view.clearReadMoreStates()

        // In search mode the reset only clears the paging state.
        if (isNotForSearch) {
            loadStartData()
        }
    }

    private fun proceedLoadMoreUrl(url: String?) {
        loadMoreUrl = url
        if (url == null) {
            isNoMoreData = true
        }
    }

    private fun loadMe() {
        subscriptions += getMyOfflineUser.execute(null)
                .subscribe({
                    myUser = it
                }, {
                    Timber.e(it)
                })
    }

    private fun loadStartData() {
        // myUser is assigned before any posts are requested, because onStartDataLoaded and the
        // like logic both read it.
        subscriptions += getMyOfflineUser.execute(null)
                .flatMap { user ->
                    myUser = user
                    getPosts()
                }
                .observeOn(uiScheduler)
                .subscribe({ data ->
                    proceedLoadMoreUrl(data.loadMoreUrl)

                    val posts = (data.posts ?: emptyList()).map {
                        it.apply {
                            // The menu is shown when the current user can either edit or delete
                            // the post.
                            isShowingMenu = isEditable || canDeletePost

                            // A shared post carries the poll of the first shared message
                            val poll = pollData ?: sharedMessages.data.getOrNull(0)?.pollData
                            if (poll == null) {
                                isShowingRevoteButton = false
                                isVotingBlocked = true
                            } else {
                                // Example: option votes [false, true, false] give true, so the
                                // revote button shows and voting is blocked. No poll at all also
                                // blocks voting but hides the revote button.
                                val isMeVoted = poll.options.map { it.votes.isVoted }.contains(true)

                                isShowingRevoteButton = isMeVoted
                                isVotingBlocked = isMeVoted
                            }
                        }
                    }

                    prefetch(posts)

                    // An empty first page shows the empty state instead of calling
                    // onStartDataLoaded.
                    if (posts.isEmpty()) {
                        view.showEmpty()
                    } else {
                        view.onStartDataLoaded(myUser, posts)
                    }

                    // Advanced after the first page, so the next getPosts asks for page 1.
                    page++

                    publicationsBase.savePublicationsResponse(data).subscribe()
                }, this::processError)
    }

    fun loadMorePublications() {
        // The view still gets a callback, with an empty list, when nothing more can be loaded.
        if (isNoMoreData || !isNotForSearch) {
            view.showMorePublications(emptyList())
            return
        }

        // Uses the loadMoreUrl stored from the previous response together with the current page.
        subscriptions += getPosts(loadMoreUrl)
                .observeOn(uiScheduler)
                .subscribe({ data ->
                    page++
                    proceedLoadMoreUrl(data.loadMoreUrl)

                    val posts = (data.posts ?: emptyList()).map {
                        it.apply {
                            isShowingMenu = isEditable || canDeletePost

                            // A shared post carries the poll of the first shared message
                            val poll = pollData ?: sharedMessages.data.getOrNull(0)?.pollData
                            if (poll == null) {
                                isShowingRevoteButton = false
                                isVotingBlocked = true
                            } else {
                                val isMeVoted = poll.options.map { it.votes.isVoted }.contains(true)

                                isShowingRevoteButton = isMeVoted
                                isVotingBlocked = isMeVoted
                            }
                        }
                    }

                    prefetch(posts)

                    view.showMorePublications(posts)

                    publicationsBase.savePublicationsResponse(data).subscribe()
                }, this::processError)
    }

    /**
     * Gathers urls field by field across all posts, not post by post, and keeps nulls; the view
     * gets the list unfiltered.
     */
    private fun prefetch(posts: List<Post>) = with(posts) {
        val urls = mutableListOf<String?>()

        urls += map { it.announcementImages?.largeImage }
        urls += flatMap { it.attachedFiles.attachment }.map { it.image?.urlLarge }
        urls += map { it.author.photolayerUrl }
        urls += map { it.author.photoUrlX2 }
        urls += map { it.attachedLink?.urlImage }
        urls += map { it.targetBanner?.imageUrl }
        urls += flatMap { it.attachedFiles.attachment }.map { it.videoPreview?.urlLarge }
        urls += map { it.attachedBadge?.urlImage }

        view.prefetch(urls)
    }

    /**
     * If none of the four sources is set, this throws. Inside loadStartData's flatMap the throw
     * becomes an error passed to processError; in loadMorePublications it is raised directly.
     */
    private fun getPosts(loadMoreUrl: String? = null) = when {
        userId != null -> getUserPublications.execute(GetUserPublications.Params(userId, loadMoreUrl, page))
        groupId != null -> getGroupPublications.execute(GetGroupPublications.Params(groupId, loadMoreUrl, page))
        label != null -> getPublicationsByTopicLabel.execute(GetPublicationsByTopicLabel.Params(label, loadMoreUrl, page))
        isNews -> loadNews.execute(LoadNews.Params(loadMoreUrl, page))
        else -> throw IllegalArgumentException("userId / groupId / label / isNews is required")
    }

    fun deletePublication(postId: Long, adapterPos: Int) {
        // The dialog is dismissed by doAfterTerminate on both success and error.
        view.showLoadingDialog()

        subscriptions.add(deletePublication.execute(DeletePublication.Params(postId))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.dismissLoadingDialog() }
                .subscribe({
                    view.onPublicationDeleted(adapterPos)
                }, this::processError))
    }

    fun changeLikeState(post: Post, adapterPos: Int) {
        // A repeat tap while the request for the same post is still running is ignored; the block
        // is removed when that request terminates.
        if (likeChangeBlocks.containsKey(post.id)) return
        likeChangeBlocks.put(post.id, true)

        // Read from the post as currently shown, before the optimistic change.
        val isLikedByMe = LikesProcessor.isLikedByMe(myUser.id, post)

        // Show the new like state right away and roll it back if the request fails
        val newPost = changeViewLikeState(post, adapterPos, isLikedByMe)

        subscriptions.add(changePostLike.execute(ChangePostLike.Params(isLikedByMe, post))
                .observeOn(uiScheduler)
                .doAfterTerminate { removeChangeBlock(likeChangeBlocks, post.id) }
                .subscribe({
                }, {
                    Timber.e(it)
                    // Applies the inverted flag to the already changed copy, which restores the
                    // like state from before the tap.
                    changeViewLikeState(newPost, adapterPos, !isLikedByMe)
                }))
    }

    /**
     * isLiked is the state before the change, so proceedLikeChange gets its negation. For example,
     * a liked post (true) is turned into an unliked copy. The copy is returned so a later rollback
     * can start from it.
     */
    private fun changeViewLikeState(post: Post, adapterPos: Int, isLiked: Boolean): Post {
        val newPost = post.copy(
                likes = LikesProcessor.proceedLikeChange(myUser, post, !isLiked)
        )
        view.changePost(adapterPos, newPost)

        return newPost
    }

    fun downloadFile(sourceUrl: String, filename: String) {
        // Success needs no handling; failures go to processError.
        subscriptions.add(downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe({

                }, this::processError))
    }

    interface View : BasePublicationsPresenter.View {
        fun changePost(adapterPos: Int, post: Post)
        fun clearReadMoreStates()
        fun dismissLoadingDialog()
        fun onPublicationDeleted(adapterPos: Int)
        fun onStartDataLoaded(user: User, publications: List<Post>)
        fun prefetch(urls: List<String?>)
        fun showLoadingDialog()
        fun showMorePublications(publications: List<Post>)
    }
}
