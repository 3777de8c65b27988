/*
 * Connects the publications gateway to a REST service and turns the service's response objects
 * into the app's publication models. Each gateway method builds a request from its arguments and
 * wraps the service call in RestApi.prepareRequest. It moves subscription to the io scheduler,
 * then either reduces the result to a Completable or maps it to a model, an id or a string. Feed
 * methods come in pairs: one takes only a page for the first load, the other also takes the
 * loadMoreUrl that an earlier PostsData carried, so callers must keep that url between calls. The
 * top-level toModel extensions below the class convert PostResponse and everything nested in it.
 */
package ru.brivavia.data.publications

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.PublicationsService
import ru.brivavia.network.requests.AddOptionRequest
import ru.brivavia.network.requests.CreateAnnouncementRequest
import ru.brivavia.network.requests.CreateBadgePublicationRequest
import ru.brivavia.network.requests.CreateCommentRequest
import ru.brivavia.network.requests.CreateEventRequest
import ru.brivavia.network.requests.CreateIdeaRequest
import ru.brivavia.network.requests.CreatePollRequest
import ru.brivavia.network.requests.CreatePublicationRequest
import ru.brivavia.network.requests.CreateRepostPublicationRequest
import ru.brivavia.network.requests.EditPublicationRequest
import ru.brivavia.network.requests.UpdateVotedOptionsRequest
import ru.brivavia.network.requests.complain.PostComplainReason
import ru.brivavia.network.requests.complain.PostComplainRequest
import ru.brivavia.network.response.publications.PostResponse
import ru.brivavia.publications.Post
import ru.brivavia.publications.PostsData
import ru.brivavia.publications.PublicationsNetworkGateway
import org.threeten.bp.OffsetDateTime
import ru.brivavia.network.response.publications.AttachedWikiesShortResponse
import ru.brivavia.network.response.publications.AttachmentResponse
import ru.brivavia.network.response.publications.ImageResponse
import ru.brivavia.network.response.publications.PostByIdResponse
import ru.brivavia.network.response.publications.PostsResponse
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.DateTimeParser

/**
 * Holds no state besides the scheduler source and one service instance, so calls do not affect
 * each other inside this class; any order between them, such as liking before unliking, is up to
 * the caller.
 */
class PublicationsNetworkApi(private val rxSchedulers: RxSchedulers) : PublicationsNetworkGateway {

    /**
     * Built once per instance from the PublicationsService interface class and shared by every
     * method below.
     */
    private val publicationsService = RestApi.createService(PublicationsService::class.java)

    override fun deleteComment(commentId: Long): Completable {
        // toCompletable discards the success value and passes on only completion or error, so
        // callers of the Completable methods in this class get nothing from the response body.
        return RestApi.prepareRequest(publicationsService.deleteComment(commentId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun sendPostComplain(id: Long, text: String, reason: PostComplainReason): Completable {
        // The request takes id, then reason.value, then text, an order different from this
        // method's parameters; reason is reduced to its value field.
        val postComplainRequest = PostComplainRequest(id, reason.value, text)
        return RestApi.prepareRequest(publicationsService.sendPostComplain(postComplainRequest))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun editComment(commentId: Long, text: String): Completable {
        return RestApi.prepareRequest(publicationsService.editComment(commentId, text))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun getClearComment(commentId: Long): Single<String> {
        // Only the comment field of the response reaches the caller; the rest of the body is
        // dropped.
        return RestApi.prepareRequest(publicationsService.getClearComment(commentId))
            .subscribeOn(rxSchedulers.io)
            .map { it.comment }
    }

    /**
     * Unlike addOldOption, which returns a Completable, this sends an AddOptionRequest body and
     * returns the poll from the response's data field, converted by PollDataResponse.toModel.
     */
    override fun addOption(id: Long, option: String): Single<Post.PollData> {
        return RestApi.prepareRequest(
            publicationsService.addOption(AddOptionRequest(id, option))
        )
            .subscribeOn(rxSchedulers.io)
            .map { it.data.toModel() }
    }

    override fun updateVotedOptions(id: Long, votedOptions: List<Int>): Single<Post.PollData> {
        // All chosen indices go together in one request, whereas addVote and removeVote send a
        // single optionIndex each and return no poll.
        val updateVotedOptionsRequest = UpdateVotedOptionsRequest(id, votedOptions)

        return RestApi.prepareRequest(
            publicationsService.updateVotedOptions(updateVotedOptionsRequest)
        )
            .subscribeOn(rxSchedulers.io)
            .map { it.data.toModel() }
    }

    override fun getVotedUserDetails(
        messageId: Long,
        optionIndex: Int,
        page: Int
    ): Single<Pair<List<PostResponse.ShortUserInfo>, Boolean>> {
        return RestApi.prepareRequest(
            publicationsService.getVotedUserDetails(messageId, optionIndex, page)
        )
            .subscribeOn(rxSchedulers.io)
            .map {
                val data = it.data
                // A non-null loadMoreUrl is the only sign of another page, and the url itself is
                // not returned. Three users with loadMoreUrl set give (those users, true); with
                // loadMoreUrl null the result is (users, false). Further pages can only be
                // requested through messageId, optionIndex and page.
                val hasMore = (it.loadMoreUrl != null)

                data to hasMore
            }
    }

    /**
     * attachmentPaths are joined with Kotlin's default separator, so ["a", "b"] is sent as "a, b";
     * a null list stays null.
     */
    override fun sendPublicationComment(postId: Long, text: String, attachmentPaths: List<String>?): Completable {
        return RestApi.prepareRequest(
            publicationsService.sendPublicationComment(
                CreateCommentRequest(postId, text, attachmentPaths?.joinToString())
            )
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun addCommentLike(commentId: Long): Completable {
        return RestApi.prepareRequest(publicationsService.addCommentLike(commentId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun removeCommentLike(commentId: Long): Completable {
        return RestApi.prepareRequest(publicationsService.removeCommentLike(commentId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    /**
     * Sends postId and option as separate arguments rather than as a request body, and returns no
     * poll; addOption is the variant that returns one.
     */
    override fun addOldOption(postId: Long, option: String): Completable {
        return RestApi.prepareRequest(publicationsService.addOldOption(postId, option))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    /**
     * removeVote takes the same pair of postId and optionIndex.
     */
    override fun addVote(postId: Long, optionIndex: Int): Completable {
        return RestApi.prepareRequest(publicationsService.addVote(postId, optionIndex))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun updateFeedType(feedType: String): Completable {
        return RestApi.prepareRequest(publicationsService.updateFeedType(feedType))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun removeVote(postId: Long, optionIndex: Int): Completable {
        return RestApi.prepareRequest(publicationsService.removeVote(postId, optionIndex))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    /**
     * Always passes false as the service's second argument. Here map comes before subscribeOn; in
     * RxJava the position of subscribeOn does not change the scheduler the subscription runs on,
     * so both orders used in this class behave alike.
     */
    override fun getUserPublications(userId: Long, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.getUserPublications(userId, false, page)
        )
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * Continues the overload above from the loadMoreUrl of the last PostsData instead of a user
     * id, and sends no flag.
     */
    override fun getUserPublications(loadMoreUrl: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.getUserPublications(loadMoreUrl, page)
        )
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getGroupPublications(groupId: Long, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.getGroupPublications(
                groupId,
                page
            )
        )
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    /**
     * Calls the same service method name as the first group page; the String loadMoreUrl selects
     * the overload instead of the Long groupId.
     */
    override fun getMoreGroupPublications(loadMoreUrl: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.getGroupPublications(loadMoreUrl, page))
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    override fun getAllPublications(page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.getAllPublications(page))
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    /**
     * Parameters run page then loadMoreUrl, the reverse of the other load-more methods, but they
     * reach getMoreAllPublications as loadMoreUrl, page.
     */
    override fun getAllPublications(page: Int, loadMoreUrl: String): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.getMoreAllPublications(
                loadMoreUrl,
                page
            )
        )
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    override fun getPublicationsByTopicLabel(label: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.getPublicationsByTopicLabel(label, page))
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    /**
     * Takes the url from a previous label page; label is not sent again.
     */
    override fun getMorePublicationsByTopicLabel(loadMoreUrl: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.getMorePublicationsByTopicLabel(
                loadMoreUrl,
                page
            )
        )
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    override fun getMyFollowingPublications(page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.getMyFollowingPublications(page))
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    override fun getMyFollowingPublications(loadMoreUrl: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.getMoreMyFollowingPublications(loadMoreUrl, page))
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    override fun deletePublication(postId: Long): Completable {
        return RestApi.prepareRequest(publicationsService.deletePublication(postId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun addPostLike(postId: Long): Completable {
        return RestApi.prepareRequest((publicationsService.addlike(postId)))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun removePostLike(postId: Long): Completable {
        return RestApi.prepareRequest(publicationsService.removelike(postId))
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    /**
     * commentsMode may be null and is passed through unchanged; the by-id response is unwrapped to
     * its post by the extension below the class.
     */
    override fun getPublication(postId: Long, commentsMode: String?): Single<Post> {
        return RestApi.prepareRequest(publicationsService.getPublication(postId, commentsMode))
            .map { it.toModel() }.subscribeOn(rxSchedulers.io)
    }

    /**
     * The returned Post.Comments has the same shape as a post's inline comments, and its
     * loadMoreUrl is the input for the next call.
     */
    override fun getMoreComments(loadMoreUrl: String): Single<Post.Comments> {
        return RestApi.prepareRequest(publicationsService.getMoreComments(loadMoreUrl))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun createPublication(
        groupId: Long?,
        text: String,
        attachmentIds: List<String>?
    ): Single<Long> {
        // attachmentIds are joined into one string, e.g. ["4", "5"] becomes "4, 5". Only the new
        // publication's id is returned, so a caller that needs the Post must fetch it, for example
        // with getPublication.
        return RestApi.prepareRequest(
            publicationsService.createPublication(
                CreatePublicationRequest(
                    groupId,
                    text,
                    attachmentIds?.joinToString()
                )
            )
        )
            .map { it.publicationId }
            .subscribeOn(rxSchedulers.io)
    }

    override fun createEvent(
        title: String,
        text: String,
        place: String,
        date: String,
        duration: Long,
        groupId: Long?,
        attachmentIds: List<String>?
    ): Single<Long> {
        // attachmentIds go as a List here, while createPublication joins them into one string;
        // date is passed as an unparsed string and duration as a Long, with no checks on either.
        return RestApi.prepareRequest(
            publicationsService.createEvent(
                CreateEventRequest(
                    title,
                    text,
                    place,
                    date,
                    duration,
                    groupId,
                    attachmentIds
                )
            )
        )
            .map { it.publicationId }
            .subscribeOn(rxSchedulers.io)
    }

    override fun createIdea(
        title: String,
        problem: String,
        solution: String,
        results: String,
        groupId: Long?,
        fileIds: List<String>?
    ): Single<Long> {
        // fileIds stay a List, as in createEvent; the four text parts are passed in signature
        // order.
        return RestApi.prepareRequest(
            publicationsService.createIdea(
                CreateIdeaRequest(title, problem, solution, results, groupId, fileIds)
            )
        )
            .map { it.publicationId }
            .subscribeOn(rxSchedulers.io)
    }

    override fun createPoll(
        text: String,
        questionOptions: List<String>,
        groupId: Long?,
        allowUserAddOption: Boolean?,
        fileIds: List<String>?,
        isAnon: Boolean,
        useMultipleChoice: Boolean
    ): Single<Long> {
        // questionOptions are joined with ", ", so ["Yes", "No"] becomes "Yes, No", while fileIds
        // stay a list. allowUserAddOption may be null, and isAnon and useMultipleChoice come back
        // in PollData as isAnon and isMultipleChoice.
        return RestApi.prepareRequest(
            publicationsService.createPoll(
                CreatePollRequest(
                    text,
                    questionOptions.joinToString(),
                    groupId,
                    allowUserAddOption,
                    fileIds,
                    isAnon,
                    useMultipleChoice
                )
            )
        )
            .map { it.publicationId }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getPublicationWithPlainText(postId: Long, commentsMode: String?): Single<Post> {
        // Same flow and result type as getPublication; only the service method differs.
        return RestApi.prepareRequest(publicationsService.getPublicationWithPlainText(postId, commentsMode))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun editPublication(postId: Long, text: String): Single<Post> {
        // Returns the edited Post mapped from the response, so callers get the new state without a
        // second fetch.
        return RestApi.prepareRequest(publicationsService.editPublication(EditPublicationRequest(postId, text)))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun editAnnouncement(postId: Long, text: String, title: String): Single<Post> {
        // Reuses EditPublicationRequest with a title added after text, the same order as in this
        // signature.
        return RestApi.prepareRequest(publicationsService.editAnnouncement(EditPublicationRequest(postId, text, title)))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * assignToUserIds are joined into one string, e.g. ["7", "9"] becomes "7, 9"; unlike in
     * createRepostPublication, the list cannot be null here.
     */
    override fun createBadgePublication(badgeId: Long, text: String, assignToUserIds: List<String>): Completable {
        return RestApi.prepareRequest(
            publicationsService.createBadgePublication(
                CreateBadgePublicationRequest(badgeId, text, assignToUserIds.joinToString())
            )
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

    override fun createRepostPublication(
        text: String,
        sharedPostId: Long,
        groupId: Long,
        assignToUserIds: List<String>?
    ): Completable {
        // The literal "Group" is always sent as the second field, next to groupId; sharedPostId
        // follows groupId in the request although it comes before it in the signature, and a null
        // assignToUserIds stays null.
        return RestApi.prepareRequest(
            publicationsService.createRepostPublication(
                CreateRepostPublicationRequest(
                    text,
                    "Group",
                    groupId,
                    sharedPostId,
                    assignToUserIds?.joinToString()
                )
            )
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()
    }

     override fun createAnnouncement(groupId: Long?, title: String,
                                     text: String,
                                     attachIds: List<String>,
                                     previewImage: String
     ): Single<Long> {
        // The new id is read from the response's id field, not publicationId as in the other
        // create methods; attachIds and previewImage are passed as given.
        return RestApi.prepareRequest(
            publicationsService.createAnnouncement(
                CreateAnnouncementRequest(
                    groupId,
                    title, text, attachIds,
                    previewImage)
            ))
            .map { it.id }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getRecommended(page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.getRecommended(page)).map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getMoreRecommended(loadMoreUrl: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.getMoreRecommended(
                loadMoreUrl,
                page
            )
        ).map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * The news methods call the announcement endpoints: loadNews reads a page and loadMoreNews
     * continues from a url.
     */
    override fun loadNews(page: Int): Single<PostsData> {
        return RestApi.prepareRequest(publicationsService.loadAnnouncements(page)).map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun loadMoreNews(url: String, page: Int): Single<PostsData> {
        return RestApi.prepareRequest(
            publicationsService.loadMoreAnnouncements(
                url, page
            )
        ).map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }
}

/**
 * Unwraps the single post from a by-id response and converts it with PostResponse.toModel.
 */
fun PostByIdResponse.toModel(): Post = post.toModel()

/**
 * Posts are converted one by one in their order, and loadMoreUrl is copied unchanged for the
 * load-more overloads in the class.
 */
fun PostsResponse.toModel(): PostsData =
        PostsData(posts = posts.map { it.toModel() }, loadMoreUrl = loadMoreUrl)

/**
 * attachedFiles, likes, author, sharedMessages, comments and attachedWikies are converted
 * directly. group, badge, link, poll, topics, ccUsers, event, announcement images, idea and banner
 * use ?., so a null in the response stays null in the Post. createdAt goes through DateTimeParser,
 * messageType through Post.MessageType.parse, and bannerData becomes targetBanner.
 */
fun PostResponse.toModel(): Post = Post(
        id = id,
        title = title,
        bodyHtml = bodyHtml,
        attachedFiles = attachedFiles.toModel(),
        canDeletePost = canDeletePost,
        likes = likes.toModel(),
        createdAt = DateTimeParser.parse(createdAt),
        author = author.toModel(),
        viewsCount = viewsCount,
        sharedMessages = sharedMessages.toModel(),
        comments = comments.toModel(),
        webUrl = webUrl,
        url = url,
        messageType = Post.MessageType.parse(messageType),
        isManual = isManual,
        isEditable = isEditable,
        attachedWikies = attachedWikies.toModel(),
        group = group?.toModel(),
        attachedBadge = attachedBadge?.toModel(),
        attachedLink = attachedLink?.toModel(),
        pollData = pollData?.toModel(),
        topics = topics?.toModel(),
        ccUsers = ccUsers?.map { it.toModel() },
        isPinned = isPinned,
        canPinUnpinPost = canPinUnpinPost,
        eventData = eventData?.toModel(),
        announcementImages = announcementImages?.toModel(),
        ideaData = ideaData?.toModel(),
        targetBanner = bannerData?.toModel()
)

/**
 * data is renamed to attachment; count is copied from the response rather than taken from the list
 * size.
 */
fun PostResponse.AttachedFilesResponse.toModel(): Post.AttachedFiles =
        Post.AttachedFiles(count = count, attachment = data.map { it.toModel() })

/**
 * image and videoPreview are converted only when present; the other fields, providerType and
 * authToken among them, are copied as they are.
 */
fun AttachmentResponse.toModel(): Attachment =
        Attachment(
                id = id,
                name = name,
                type = type,
                url = url,
                size = size,
                image = image?.toModel(),
                videoPreview = videoPreview?.toModel(),
                providerType = providerType,
                authToken = authToken)

/**
 * Each size is copied to the field of the same name; a missing size does not fall back to another.
 */
fun ImageResponse.toModel(): Post.Image = Post.Image(
        urlSmall = urlSmall,
        urlLarge = urlLarge,
        urlUltrasmall = urlUltrasmall,
        urlMedium = urlMedium)

/**
 * count is taken from the response rather than from users.size, and each user goes through its own
 * toModel.
 */
fun PostResponse.LikesResponse.toModel(): Post.Likes =
        Post.Likes(count = count, users = users.map { it.toModel() })

/**
 * The fields are copied one to one under the same names.
 */
fun PostResponse.UserShortInfoResponse.toModel(): Post.UserShortInfo = Post.UserShortInfo(
        id = id,
        fullName = fullName,
        photoUrl = photoUrl,
        photoUrlX2 = photoUrlX2,
        mainAlias = mainAlias,
        photolayerUrl = photolayerUrl)

/**
 * count is copied as sent, and each element of data is converted with its own toModel.
 */
fun PostResponse.SharedMessagesResponse.toModel(): Post.SharedMessages =
        Post.SharedMessages(count = count, data = data.map { it.toModel() })

/**
 * Flattens the nested comments object, so the result has the same fields as
 * CommentsResponse.toModel gives for a post's inline comments.
 */
fun PostResponse.MoreCommentsStatusResponse.toModel(): Post.Comments = Post.Comments(
        count = comments.count,
        data = comments.data.map { it.toModel() },
        loadMoreUrl = comments.loadMoreUrl,
        countRemains = comments.countRemains)

/**
 * count, countRemains and loadMoreUrl are copied without being checked against data.size.
 */
fun PostResponse.CommentsResponse.toModel(): Post.Comments = Post.Comments(
        count = count,
        data = data.map { it.toModel() },
        loadMoreUrl = loadMoreUrl,
        countRemains = countRemains)

/**
 * attachedFiles is optional on a comment, unlike on a post, so Post.Comment may hold null there;
 * createdAt is parsed the same way as a post's.
 */
fun PostResponse.CommentResponse.toModel(): Post.Comment = Post.Comment(
        id = id,
        createdAt = DateTimeParser.parse(createdAt),
        author = author.toModel(),
        bodyHtml = bodyHtml,
        isManual = isManual,
        isHelpful = isHelpful,
        isEditable = isEditable,
        attachedFiles = attachedFiles?.toModel(),
        attachedWikies = attachedWikies.toModel(),
        likes = likes.toModel())

/**
 * count is copied as sent; each wiki goes through AttachedWikiesShortResponse.toModel.
 */
fun PostResponse.AttachedWikiesResponse.toModel(): Post.AttachedWikies =
        Post.AttachedWikies(count = count, data = data.map { it.toModel() })

/**
 * Copies the five fields under the same names.
 */
fun AttachedWikiesShortResponse.toModel(): AttachedWikiesShort =
        AttachedWikiesShort(
                id = id,
                name = name,
                webUrl = webUrl,
                url = url,
                bodyShortText = bodyShortText)

fun PostResponse.GroupResponse.toModel(): Post.Group = Post.Group(
        id = id,
        title = title,
        type = type)

/**
 * assignedTo is converted element by element; id and urlImage are copied.
 */
fun PostResponse.AttachedBadgeResponse.toModel(): Post.AttachedBadge = Post.AttachedBadge(
        id = id,
        assignedTo = assignedTo.map { it.toModel() },
        urlImage = urlImage)

/**
 * Provides Post.targetBanner, which PostResponse.toModel fills from bannerData.
 */
fun PostResponse.TargetBannerResponse.toModel(): Post.TargetBanner = Post.TargetBanner(
        imageUrl = imageUrl,
        url = url)

fun PostResponse.AttachedLinkResponse.toModel(): Post.AttachedLink = Post.AttachedLink(
        title = title,
        description = description,
        url = url,
        urlImage = urlImage,
        urlVideo = urlVideo)

/**
 * Renames isAnonymousPoll to isAnon and useMultipleChoice to isMultipleChoice. addOption and
 * updateVotedOptions return the PollData built here.
 */
fun PostResponse.PollDataResponse.toModel(): Post.PollData = Post.PollData(
        mainHtml = mainHtml,
        options = options.map { it.toModel() },
        allowAddOptions = allowAddOptions,
        isAnon = isAnonymousPoll,
        isMultipleChoice = useMultipleChoice)

/**
 * A missing votedUserDetails becomes a new empty ArrayList, so Post.PollOption never holds null
 * there.
 */
fun PostResponse.PollOptionResponse.toModel(): Post.PollOption = Post.PollOption(
        text = text,
        votes = votes.toModel(),
        votedUserDetails = votedUserDetails ?: arrayListOf())

/**
 * data is renamed to userIds; count and isVoted are copied as sent.
 */
fun PostResponse.PollVoteResponse.toModel(): Post.PollVote = Post.PollVote(
        count = count,
        userIds = data,
        isVoted = isVoted)

/**
 * count is copied as sent, and each topic goes through TopicShortResponse.toModel.
 */
fun PostResponse.TopicsResponse.toModel(): Post.Topics = Post.Topics(
        count = count,
        data = data.map { it.toModel() })

fun PostResponse.TopicShortResponse.toModel(): Post.TopicShort = Post.TopicShort(
        label = label,
        title = title)

/**
 * datetime is parsed with DateTimeParser like post and comment dates; durationMinutes is copied
 * unchanged.
 */
fun PostResponse.EventDataResponse.toModel(): Post.EventData = Post.EventData(
        title = title,
        location = location,
        datetime = DateTimeParser.parse(datetime),
        durationMinutes = durationMinutes)

/**
 * Copies the three image fields by name; a null one stays null.
 */
fun PostResponse.AnnouncementImagesResponse.toModel(): Post.AnnouncementImages =
        Post.AnnouncementImages(
                smallImage = smallImage,
                largeImage = largeImage,
                ultrasmallImage = ultrasmallImage)

/**
 * status is copied unchanged together with the four text parts that createIdea sends.
 */
fun PostResponse.IdeaDataResponse.toModel(): Post.IdeaData = Post.IdeaData(
        title = title,
        problem = problem,
        solution = solution,
        results = results,
        status = status)
