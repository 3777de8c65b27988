/*
 * Presents the main feed of posts: it first shows the cached posts, then loads fresh data from the
 * network page by page. The feed type decides which of four use cases fetches posts. On start()
 * the stored feed type, the offline user and the cached response are read and shown, and then
 * loadStartData fetches announcements and the first page together. loadPublications appends later
 * pages using loadMoreUrl, page and isNoMoreData as shared paging state. Each loaded page gets its
 * poll flags set and its image URLs prefetched, and is saved to the current PublicationsBase.
 * publicationsBase and myUser must be set by loadFromDatabase, loadStartData or reloadPublications
 * before any page load reads them.
 */
package ru.brivavia.publications

import androidx.collection.LongSparseArray

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import ru.brivavia.announcements.GetAnnouncements
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.data.databases.PublicationsBase
import ru.brivavia.files.DownloadFile
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.users.GetOfflineState
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

/**
 * subscriptions, myUser, processError and removeChangeBlock are not declared here, so they come
 * from BasePublicationsPresenter, which also receives the view, addOption, updateVotedOptions and
 * uiScheduler.
 */
class MainPublicationsListPresenter(
            private val view: View,
            private val getMyOfflineUser: GetMyOfflineUser,
            private val getUserPublications: GetUserPublications,
            private val getAllPublications: GetAllPublications,
            private val getMyFollowingPublications: GetMyFollowingPublications,
            private val getRecommendedPublications: GetRecommendedPublications,
            private val updateFeedType: UpdateFeedType,
            private val deletePublication: DeletePublication,
            private val changePostLike: ChangePostLike,
            changePollVote: ChangePollVote,
            private val getEditedPost: GetEditedPost,
            private val downloadFile: DownloadFile,
            private val savePostStartRequestType: SavePostStartRequestType,
            private val getPostStartRequestType: GetPostStartRequestType,
            private val getAnnouncements: GetAnnouncements,
            private val getOfflineState: GetOfflineState,
            private val updateVotedOptions: UpdateVotedOptions,
            private val addOption: AddOption,
            @UiThread private val uiScheduler: Scheduler)
        : BasePublicationsPresenter(view, addOption, updateVotedOptions, uiScheduler) {

    /**
     * Number of successful page loads since the last reset. It is sent with loadMoreUrl to every
     * use case, set to 0 on reload and raised by one after each successful response.
     */
    private var page = 0
    /**
     * Null before the first page. Afterwards it holds the next-page URL from the last response,
     * and a response without one marks the end of the feed.
     */
    private var loadMoreUrl: String? = null
    /**
     * Once true, loadPublications answers with an empty list and makes no request. Only
     * reloadStartData and reloadPublications clear it.
     */
    private var isNoMoreData = false

    /**
     * Taken from createAnnouncementsAllowed of the offline user, and false when that user is
     * missing.
     */
    var isMeGlobalAdmin = false

    // Every change of the feed type is persisted as the start request type
    internal var publicationsType: PublicationsType = PublicationsType.RECOMMENDED
        /**
         * The setter is private and saves on every assignment, even one with the same value. So
         * the type read back from storage in loadFromDatabase and loadStartData is saved again.
         */
        private set(value) {
            field = value
            savePostStartRequestType()
        }

    // Ids of posts with a like request in flight
    private var likeChangeBlocks = LongSparseArray<Boolean>()

    /**
     * Rebuilt from KEY_MAIN_PUBLICATIONS and the feed type's canonical name each time the type is
     * set. As a lateinit property, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var publicationsBase: PublicationsBase

    override fun start() {
        loadFromDatabase()
    }

    /**
     * With subscribeOn io and no observeOn, isMeGlobalAdmin is written on an io thread. Errors are
     * only logged, so the flag keeps its last value.
     */
    fun loadState() {
        subscriptions += getOfflineState.execute(null)
            .subscribeOn(Schedulers.io())
            .subscribe({
                it?.let {
                    isMeGlobalAdmin = it.user?.createAnnouncementsAllowed ?: false
                }
            }, {
                Timber.e(it)
            })
    }

    /**
     * Applies the post from getEditedPost only when its id equals postId, and otherwise ignores
     * it.
     */
    fun changeClosedPublication(postId: Long, adapterPos: Int) {
        Timber.i("Change closed post")
        subscriptions += getEditedPost.execute(null)
            .observeOn(uiScheduler)
            .subscribe({ post ->
                if (post.id == postId) {
                    // The poll is the post's own or, for a repost, the shared message's. With no
                    // poll found, the revote button stays hidden.
                    post.isShowingRevoteButton = (post.pollData ?: post.sharedMessages.data.getOrNull(0)?.pollData)
                        ?.options
                        ?.map { it.votes.isVoted }
                        ?.contains(true) ?: false
                    // Voting stays blocked exactly when the revote button shows, the same rule the
                    // page loads use.
                    post.isVotingBlocked = post.isShowingRevoteButton
                    view.changePost(adapterPos, post)
                }
            }, {
                Timber.e(it)
            })
    }

    /**
     * Resets paging but not the feed type. loadStartData then reads the stored type again.
     */
    fun reloadStartData() {
        isNoMoreData = false
        loadMoreUrl = null
        page = 0
        view.clearReadMoreStates()
        loadStartData()
    }

    /**
     * The server is told about the new type first. Only after it succeeds does the view switch and
     * the feed reload; on failure processError runs and the feed is left as it was.
     */
    fun handlePublicationsTypeUpdate(publicationsType: PublicationsType) {
        subscriptions += updateFeedType.execute(UpdateFeedType.Params(publicationsType.toCanonicalName()))
                .observeOn(uiScheduler)
                .subscribe({
                    view.updatePublicationsType(publicationsType)
                    reloadPublications(publicationsType)
                }, this::processError)
    }

    /**
     * Unlike reloadStartData, this loads the first page through loadPublications. The posts
     * therefore reach the view via showMorePublications, with no announcements and no loading
     * state.
     */
    private fun reloadPublications(publicationsType: PublicationsType) {
        this.publicationsType = publicationsType
        publicationsBase = PublicationsBase(PublicationsBase.KEY_MAIN_PUBLICATIONS, this.publicationsType.toCanonicalName())
        isNoMoreData = false
        loadMoreUrl = null
        page = 0
        loadPublications()
    }

    /**
     * Reads the type, then the user, then the cached response in sequence, so the base used for
     * the cache read matches the stored type.
     */
    private fun loadFromDatabase() {
        subscriptions += getPostStartRequestType.execute(null)
                .flatMap {
                    this.publicationsType = PublicationsType.parse(it)
                    publicationsBase = PublicationsBase(PublicationsBase.KEY_MAIN_PUBLICATIONS, this.publicationsType.toCanonicalName())
                    getMyOfflineUser.execute(null)
                }
                .flatMap { user ->
                    this.myUser = user
                    getOfflinePublications()
                }
                .observeOn(uiScheduler)
                .subscribe({
                    Timber.i("Loaded offline publications")
                    view.onStartDataLoaded(myUser, it.posts ?: listOf(), this.publicationsType, null, null, true)
                    // The network load starts only after cached posts were shown with isOffline
                    // true. If the cached read fails, the error is logged and the network load
                    // still follows.
                    loadStartData()
                }, {
                    Timber.e(it)
                    loadStartData()
                })
    }

    /**
     * A source whose groupDetail is null counts as the admin source, and findLast keeps the last
     * one. Every source with a groupDetail is a group source. For example, [A(null), G1, B(null)]
     * gives admin B and groups [G1].
     */
    fun loadAnnouncements() {
        subscriptions += getAnnouncements.execute(GetAnnouncements.Params())
            .observeOn(uiScheduler)
            .subscribeOn(Schedulers.io())
            .subscribe({
                val admin = it.findLast { it.groupDetail == null }
                val groupSources = it.filter { it.groupDetail != null }
                Timber.i("Admin: ${admin?.announcements}")
                Timber.i("GroupSources: $it")
                view.loadSourcesAndStories(groupSources, admin?.announcements)
            }, {
                Timber.e(it)
            })
    }

    /**
     * Builds one flat list in a fixed order, with null entries kept. There is one entry per post
     * for each single-valued field and one per attachment for images and videos. For example, 2
     * posts with 3 attachments in total give 6×2 + 2×3 = 18 URLs.
     */
    private fun prefetch(posts: List<Post>) {
        val storyUrls = posts.map { it.announcementImages?.largeImage }
        val attachmentUrls = posts.flatMap { it.attachedFiles.attachment }.map { it.image?.urlLarge }
        val authorsLayers = posts.map { it.author.photolayerUrl }
        val authorsPhotos = posts.map { it.author.photoUrlX2 }
        val links = posts.map { it.attachedLink?.urlImage }
        val targetBanners = posts.map { it.targetBanner?.imageUrl }
        val videos = posts.flatMap { it.attachedFiles.attachment }.map { it.videoPreview?.urlLarge }
        val badges = posts.map { it.attachedBadge?.urlImage }
        val urls = storyUrls
            .plus(attachmentUrls)
            .plus(authorsLayers)
            .plus(authorsPhotos)
            .plus(links)
            .plus(targetBanners)
            .plus(videos)
            .plus(badges)
        view.prefetch(urls)
    }

    /**
     * Resets page but not loadMoreUrl or isNoMoreData, so callers that need a full reset clear
     * those first, as reloadStartData does.
     */
    private fun loadStartData() {
        view.showLoading()
        page = 0
        subscriptions += getPostStartRequestType.execute(null)
                .flatMap {
                    this.publicationsType = PublicationsType.parse(it)
                    publicationsBase = PublicationsBase(PublicationsBase.KEY_MAIN_PUBLICATIONS, this.publicationsType.toCanonicalName())
                    getMyOfflineUser.execute(null)
                }
                .flatMap { user ->
                    this.myUser = user
                    // zip emits only when both announcements and posts succeed. If either fails,
                    // the whole load goes to processError and nothing is shown.
                    Single.zip(getAnnouncements.execute(GetAnnouncements.Params()), getPublications(), { a, b -> a to b})
                }
            .observeOn(uiScheduler)
            .subscribe({
                view.showContent()

                loadMoreUrl = it.second.loadMoreUrl
                if (loadMoreUrl == null) {
                    isNoMoreData = true
                }
                // After the first page, page is 1, so the next loadPublications asks for page 1
                // with the returned loadMoreUrl.
                page++

                val posts = (it.second.posts ?: listOf()).map {
                    it.isShowingMenu = it.isEditable || it.canDeletePost
                    // A post's own poll comes first. For a repost without one, the first shared
                    // message's poll is used, and no shared messages means no poll.
                    val poll = if (it.pollData == null) {
                        if (it.sharedMessages.data.isEmpty()) {
                            null
                        } else it.sharedMessages.data[0].pollData
                    } else it.pollData
                    if (poll == null) {
                        it.isShowingRevoteButton = false
                        it.isVotingBlocked = false
                    } else {
                        val isMeVoted = poll.options
                                .map { it.votes.isVoted }
                                .contains(true)
                        it.isShowingRevoteButton = isMeVoted
                        it.isVotingBlocked = isMeVoted
                    }
                    Timber.i("isShowingRevoteButton=${it.isShowingRevoteButton}")
                    it
                }

                prefetch(posts)

                val admin = it.first.findLast { it.groupDetail == null }
                val groupSources = it.first.filter { it.groupDetail != null }
                Timber.i("Admin: ${admin?.announcements}")
                Timber.i("GroupSources: ${it.first}")

                view.onStartDataLoaded(myUser, posts, publicationsType, groupSources, admin?.announcements, false)
                // The fresh response is written to the current base so a later start can show it
                // as cached posts.
                publicationsBase.savePublicationsResponse(it.second).subscribe()
            }, this::processError)
    }

    fun loadPublications() {
        // An empty list tells the view that paging has ended, without a network request.
        if (isNoMoreData) {
            view.showMorePublications(listOf())
        } else {
            subscriptions += getPublications()
                .observeOn(uiScheduler)
                .subscribe({
                    // The order is the same as in loadStartData: the next URL is stored, page
                    // grows, and a missing URL ends paging before the posts are shown.
                    loadMoreUrl = it.loadMoreUrl
                    page++

                    if (loadMoreUrl == null) {
                        isNoMoreData = true
                    }

                    val posts = (it.posts ?: listOf()).map {
                        it.isShowingMenu = it.isEditable || it.canDeletePost
                        val poll = if (it.pollData == null) {
                            if (it.sharedMessages.data.isEmpty()) {
                                null
                            } else it.sharedMessages.data[0].pollData
                        } else it.pollData
                        if (poll == null) {
                            it.isShowingRevoteButton = false
                            // A post without a poll gets isVotingBlocked false on this path.
                            it.isVotingBlocked = false
                        } else {
                            val isMeVoted = poll.options
                                    .map { it.votes.isVoted }
                                    .contains(true)
                            it.isShowingRevoteButton = isMeVoted
                            it.isVotingBlocked = isMeVoted
                        }
                        Timber.i("isVotingBlocked=${it.isVotingBlocked}")
                        it
                    }

                    prefetch(posts)

                    view.showMorePublications(posts)
                    // Each extra page is saved to the same base as the first one.
                    publicationsBase.savePublicationsResponse(it).subscribe()
                }, this::processError)
        }
    }

    fun deletePublication(postId: Long, adapterPos: Int) {
        subscriptions += deletePublication.execute(DeletePublication.Params(postId))
                .observeOn(uiScheduler)
                .subscribe({
                               // The row is removed by adapter position only after the server
                               // confirms the deletion.
                               view.deletePublication(adapterPos)
                           }, this::processError)
    }

    fun changeLikeState(post: Post, adapterPos: Int) {
        // A second tap on the same post while its request is running is ignored. doAfterTerminate
        // below lifts the block on both success and error.
        if (likeChangeBlocks.indexOfKey(post.id) >= 0) return
        likeChangeBlocks.put(post.id, true)

        val likedByMe = LikesProcessor.isLikedByMe(myUser.id, post)
        // The view is updated before the request. For example, with likedByMe true,
        // changeViewLikeState passes false to proceedLikeChange, so the post shows as unliked at
        // once.
        val newPost = changeViewLikeState(post, adapterPos, likedByMe)

        subscriptions += changePostLike.execute(ChangePostLike.Params(likedByMe, post))
                .observeOn(uiScheduler)
                .doAfterTerminate {removeChangeBlock(likeChangeBlocks, post.id)}
                .subscribe({}, {
                    Timber.e(it)
                    // Reverts the change by applying the opposite change to the already changed
                    // post. With likedByMe true this passes false as isLiked, which restores the
                    // like.
                    changeViewLikeState(newPost, adapterPos, !likedByMe)
                })
    }

    private fun changeViewLikeState(post: Post,
                                    position: Int,
                                    isLiked: Boolean): Post {
        // isLiked is the state before the tap, so its negation is the state to show.
        val newPost = post.copy(likes = LikesProcessor.proceedLikeChange(myUser, post, !isLiked))
        view.changePost(position, newPost)
        return newPost
    }

    fun downloadFile(sourceUrl: String, filename: String) {
        // Only errors are handled here, through processError.
        subscriptions += downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe({}, this::processError)
    }

    private fun getPublications(): Single<PostsData> {
        // The when covers all four types. MY also needs myUser.id, so myUser must already be set.
        val single = when (publicationsType) {
            PublicationsType.RECOMMENDED -> getRecommendedPublications.execute(GetRecommendedPublications.Params(loadMoreUrl, page))
            PublicationsType.MY -> getUserPublications.execute(GetUserPublications.Params(myUser.id, loadMoreUrl, page))
            PublicationsType.ALL -> getAllPublications.execute(GetAllPublications.Params(loadMoreUrl, page))
            PublicationsType.FOLLOWING -> getMyFollowingPublications.execute(GetMyFollowingPublications.Params(loadMoreUrl, page))
        }
        return single
    }

    private fun getOfflinePublications(): Single<PostsData> {
        return publicationsBase.getPublicationsResponse()
    }

    private fun savePostStartRequestType() {
        // Saves the type's id, while updateFeedType sends its canonical name.
        // PublicationsType.parse reads the id back on the next load.
        subscriptions += savePostStartRequestType.execute(SavePostStartRequestType.Params(publicationsType.id))
            .observeOn(uiScheduler)
            .subscribe({}, {Timber.e(it)})
    }

    /**
     * onStartDataLoaded gets isOffline true with null sources and stories for cached posts, and
     * false with announcements for network posts. prefetch may receive null URLs.
     */
    interface View : BasePublicationsPresenter.View {
        fun showLoading()

        fun showContent()

        fun showMorePublications(publications: List<Post>)

        fun changePost(adapterPos: Int, post: Post)

        fun updatePublicationsType(publicationsType: PublicationsType)

        fun deletePublication(adapterPos: Int)

        fun loadSourcesAndStories(sources: List<AnnouncementSource>?, stories: List<Announcement>?)

        fun onStartDataLoaded(user: User,
                              publications: List<Post>,
                              publicationsType: PublicationsType,
                              sources: List<AnnouncementSource>?,
                              stories: List<Announcement>?,
                              isOffline: Boolean)

        fun clearReadMoreStates()

        fun prefetch(urls: List<String?>)
    }
}
