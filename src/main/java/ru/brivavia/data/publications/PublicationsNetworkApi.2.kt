package ru.brivavia.data.publications

import org.threeten.bp.OffsetDateTime
import ru.brivavia.network.response.publications.AttachedWikiesShortResponse
import ru.brivavia.network.response.publications.AttachmentResponse
import ru.brivavia.network.response.publications.ImageResponse
import ru.brivavia.network.response.publications.PostByIdResponse
import ru.brivavia.network.response.publications.PostResponse
import ru.brivavia.network.response.publications.PostsResponse
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.Post
import ru.brivavia.publications.PostsData
import ru.brivavia.utils.DateTimeParser

/**
 * The single-post response wraps the post, so this only unwraps it and reuses the list mapping.
 */
fun PostByIdResponse.toModel(): Post = post.toModel()

/**
 * loadMoreUrl is passed through unchanged so the caller can request the next page.
 */
fun PostsResponse.toModel(): PostsData =
        PostsData(posts = posts.map { it.toModel() }, loadMoreUrl = loadMoreUrl)

/**
 * The sections read with ?. may be absent and become null in the model. The others are read
 * directly, so the response must always hold them. The server's bannerData becomes targetBanner
 * here.
 */
fun PostResponse.toModel(): Post = Post(
        id = id,
        title = title,
        bodyHtml = bodyHtml,
        files = attachedFiles.toModel(),
        canDelete = canDeletePost,
        likes = likes.toModel(),
        timestamp = DateTimeParser.parse(createdAt),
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

fun PostResponse.AttachedFilesResponse.toModel(): Post.AttachedFiles =
        Post.AttachedFiles(count = count, data = data.map { it.toModel() })

/**
 * authToken and providerType are copied as received, without any checks.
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

fun ImageResponse.toModel(): Post.Image = Post.Image(
        urlSmall = urlSmall,
        urlLarge = urlLarge,
        urlUltrasmall = urlUltrasmall,
        urlMedium = urlMedium)

fun PostResponse.LikesResponse.toModel(): Post.Likes =
        Post.Likes(count = count, users = users.map { it.toModel() })

/**
 * Only the names change here: fullName, mainAlias and photolayerUrl become fullname, alias and
 * photoLayerUrl.
 */
fun PostResponse.UserShortInfoResponse.toModel(): Post.UserShortInfo = Post.UserShortInfo(
        id = id,
        fullname = fullName,
        photoUrl = photoUrl,
        photoUrlX2 = photoUrlX2,
        alias = mainAlias,
        photoLayerUrl = photolayerUrl)

fun PostResponse.SharedMessagesResponse.toModel(): Post.SharedMessages =
        Post.SharedMessages(count = count, data = data.map { it.toModel() })

/**
 * This response nests the comment block one level deeper. It yields the same Post.Comments as
 * CommentsResponse, so callers need not tell them apart.
 */
fun PostResponse.MoreCommentsStatusResponse.toModel(): Post.Comments = Post.Comments(
        count = comments.count,
        data = comments.data.map { it.toModel() },
        loadMoreUrl = comments.loadMoreUrl,
        countRemains = comments.countRemains)

fun PostResponse.CommentsResponse.toModel(): Post.Comments = Post.Comments(
        count = count,
        data = data.map { it.toModel() },
        loadMoreUrl = loadMoreUrl,
        countRemains = countRemains)

/**
 * A comment's attachedFiles may be missing and then becomes null. A post's attachedFiles is always
 * required.
 */
fun PostResponse.CommentResponse.toModel(): Post.Comment = Post.Comment(
        id = id,
        timestamp = DateTimeParser.parse(createdAt),
        author = author.toModel(),
        bodyHtml = bodyHtml,
        isManual = isManual,
        isHelpful = isHelpful,
        isEditable = isEditable,
        files = attachedFiles?.toModel(),
        attachedWikies = attachedWikies.toModel(),
        likes = likes.toModel())

fun PostResponse.AttachedWikiesResponse.toModel(): Post.AttachedWikies =
        Post.AttachedWikies(count = count, data = data.map { it.toModel() })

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

fun PostResponse.AttachedBadgeResponse.toModel(): Post.AttachedBadge = Post.AttachedBadge(
        id = id,
        assignedTo = assignedTo.map { it.toModel() },
        urlImage = urlImage)

fun PostResponse.TargetBannerResponse.toModel(): Post.TargetBanner = Post.TargetBanner(
        imageUrl = imageUrl,
        url = url)

fun PostResponse.AttachedLinkResponse.toModel(): Post.AttachedLink = Post.AttachedLink(
        title = title,
        description = description,
        url = url,
        urlImage = urlImage,
        urlVideo = urlVideo)

fun PostResponse.PollDataResponse.toModel(): Post.PollData = Post.PollData(
        mainHtml = mainHtml,
        options = options.map { it.toModel() },
        allowAddOptions = allowAddOptions,
        isAnonymousPoll = isAnonymousPoll,
        useMultipleChoice = useMultipleChoice)

/**
 * A missing votedUserDetails becomes an empty list, so the model never holds null for it.
 */
fun PostResponse.PollOptionResponse.toModel(): Post.PollOption = Post.PollOption(
        text = text,
        votes = votes.toModel(),
        votedUserDetails = votedUserDetails ?: arrayListOf())

/**
 * data is passed through as it is, without mapping each element.
 */
fun PostResponse.PollVoteResponse.toModel(): Post.PollVote = Post.PollVote(
        count = count,
        data = data,
        isVoted = isVoted)

fun PostResponse.TopicsResponse.toModel(): Post.Topics = Post.Topics(
        count = count,
        data = data.map { it.toModel() })

fun PostResponse.TopicShortResponse.toModel(): Post.TopicShort = Post.TopicShort(
        label = label,
        title = title)

/**
 * The event time is parsed the same way as a post's createdAt.
 */
fun PostResponse.EventDataResponse.toModel(): Post.EventData = Post.EventData(
        title = title,
        location = location,
        datetime = DateTimeParser.parse(datetime),
        durationMinutes = durationMinutes)

fun PostResponse.AnnouncementImagesResponse.toModel(): Post.AnnouncementImages =
        Post.AnnouncementImages(
                smallImage = smallImage,
                largeImage = largeImage,
                ultrasmallImage = ultrasmallImage)

fun PostResponse.IdeaDataResponse.toModel(): Post.IdeaData = Post.IdeaData(
        title = title,
        problem = problem,
        solution = solution,
        results = results,
        status = status)
