/*
 * Describes one post as read from a JSON reply by Gson, with each nested class modelling one
 * sub-object such as likes, comments, attachments, a poll, an event or a banner.
 * SharedMessagesResponse holds a list of PostResponse, so a post can contain other posts. Comments
 * arrive in pages: a count, the loaded items, a next-page URL and the number still remaining.
 * MoreCommentsStatusResponse wraps a later page and extends BaseResponse. Nullable properties mark
 * values the JSON may leave out.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class PostResponse(
    val id: Long,
    val title: String?,
    @SerializedName("body_html") val bodyHtml: String?,
    @SerializedName("attached_files") val attachedFiles: AttachedFilesResponse,
    val likes: LikesResponse,
    @SerializedName("created_at") val createdAt: String,
    val author: UserShortInfoResponse,
    @SerializedName("view_count") val viewsCount: Int?,
    @SerializedName("shared_messages") val sharedMessages: SharedMessagesResponse,
    val comments: CommentsResponse,
    @SerializedName("web_url") val webUrl: String,
    val url: String,
    @SerializedName("message_type") val messageType: String,
    @SerializedName("is_manual") val isManual: Boolean,
    @SerializedName("is_editable") val isEditable: Boolean,
    @SerializedName("can_delete_post") val canDeletePost: Boolean,
    @SerializedName("attached_wikies") val attachedWikies: AttachedWikiesResponse,
    val group: GroupResponse?,
    @SerializedName("attached_badge") val attachedBadge: AttachedBadgeResponse?,
    @SerializedName("attached_link") val attachedLink: AttachedLinkResponse?,
    @SerializedName("poll_data") val pollData: PollDataResponse?,
    val topics: TopicsResponse?,
    @SerializedName("cc_users") val ccUsers: List<UserShortInfoResponse>?,
    @SerializedName("is_pinned") val isPinned: Boolean?,
    @SerializedName("can_pin_unpin_post") val canPinUnpinPost: Boolean?,
    @SerializedName("event_data") val eventData: EventDataResponse?,
    @SerializedName("announcement_images") val announcementImages: AnnouncementImagesResponse?,
    @SerializedName("idea_data") val ideaData: IdeaDataResponse?,
    @SerializedName("target_banner") val bannerData: TargetBannerResponse?,
) {

    class LikesResponse(
        val count: Long,
        @SerializedName("data") val users: List<UserShortInfoResponse>
    )

    // One user shape serves post and comment authors, likers, badge holders and cc users;
    // photoUrlX2 is a second photo URL next to photoUrl.
    class UserShortInfoResponse(
        val id: Long,
        @SerializedName("full_name") val fullName: String,
        @SerializedName("url_photo") val photoUrl: String?,
        @SerializedName("url_photo_x2") val photoUrlX2: String?,
        @SerializedName("main_alias") val mainAlias: String?,
        @SerializedName("photolayer_url") val photolayerUrl: String?,
    )

    class AttachedFilesResponse(
        val count: Int,
        val data: List<AttachmentResponse>
    )

    // Top-level envelope for a later page of comments, unlike CommentsResponse, which comes
    // embedded in a post.
    class MoreCommentsStatusResponse(
        val comments: MoreCommentsResponse
    ) : BaseResponse()

    // Same fields as CommentsResponse; loadMoreUrl and countRemains let the caller decide whether
    // to fetch another page.
    class MoreCommentsResponse(
        val count: Long,
        val data: List<CommentResponse>,
        @SerializedName("load_more_url") val loadMoreUrl: String?,
        @SerializedName("count_remains") val countRemains: Long,
    )

    class CommentsResponse(
        val count: Long,
        val data: List<CommentResponse>,
        @SerializedName("load_more_url") val loadMoreUrl: String?,
        @SerializedName("count_remains") val countRemains: Long,
    )

    // Follows the post's own shape, but attachedFiles and isEditable are nullable here, while
    // attachedWikies and likes are still required.
    class CommentResponse(
        val id: Long,
        @SerializedName("created_at") val createdAt: String,
        val author: UserShortInfoResponse,
        @SerializedName("body_html") val bodyHtml: String?,
        @SerializedName("is_manual") val isManual: Boolean,
        @SerializedName("is_helpful") val isHelpful: Boolean,
        @SerializedName("is_editable") val isEditable: Boolean?,
        @SerializedName("attached_files") val attachedFiles: AttachedFilesResponse?,
        @SerializedName("attached_wikies") val attachedWikies: AttachedWikiesResponse,
        val likes: LikesResponse,
    )

    class AttachedWikiesResponse(
        val count: Int,
        val data: List<AttachedWikiesShortResponse>
    )

    // Holds PostResponse itself, so shared posts nest recursively and are parsed with the same
    // rules.
    class SharedMessagesResponse(
        val count: Int,
        val data: List<PostResponse>
    )

    // Only type is required; id and title may be absent.
    class GroupResponse(
        val id: Long?,
        val title: String?,
        val type: String
    )

    class AttachedBadgeResponse(
        val id: Long,
        @SerializedName("assigned_to") val assignedTo: List<UserShortInfoResponse>,
        @SerializedName("url_image") val urlImage: String?
    )

    class AttachedLinkResponse(
        val url: String,
        val title: String,
        val description: String,
        @SerializedName("url_image") val urlImage: String?,
        @SerializedName("url_video") val urlVideo: String?
    )

    // A separate user shape with the user_id key and a single photo, used only for the voters
    // listed in a poll option.
    class ShortUserInfo(
        @SerializedName("user_id") val userId: Long,
        @SerializedName("full_name") val fullName: String,
        @SerializedName("url_photo") val urlPhoto: String?
    )

    // Also the payload of UpdateVotedResponse, so a change here affects both full posts and vote
    // replies.
    class PollDataResponse(
        @SerializedName("main_html") val mainHtml: String,
        val options: List<PollOptionResponse>,
        @SerializedName("use_multiple_choice") val useMultipleChoice: Boolean,
        @SerializedName("anonymous_poll") val isAnonymousPoll: Boolean,
        @SerializedName("allow_add_options") val allowAddOptions: Boolean,
    )

    // votedUserDetails is declared as ArrayList rather than List, so Gson creates that concrete
    // type.
    class PollOptionResponse(
        val text: String,
        val votes: PollVoteResponse,
        @SerializedName("user_ids") val userIds: List<Long>?,
        @SerializedName("voted_user_details")
        val votedUserDetails: ArrayList<ShortUserInfo>?
    )

    // Pairs a vote count and an isVoted flag with a list of Long values under data.
    class PollVoteResponse(
        val count: Int,
        @SerializedName("is_voted") val isVoted: Boolean,
        val data: List<Long>
    )

    class TargetBannerResponse(
        @SerializedName("image_url") val imageUrl: String,
        val url: String
    )

    // count may be absent, while the data list of topics is required.
    class TopicsResponse(
        val count: Int?,
        @SerializedName("data") val data: List<TopicShortResponse>
    )

    class TopicShortResponse(
        val label: String,
        val title: String
    )

    class IdeaDataResponse(
        val title: String?,
        val problem: String?,
        val solution: String?,
        val results: String?,
        val status: String?,
    )

    // datetime stays the raw string from the JSON, and durationMinutes gives the length in
    // minutes.
    class EventDataResponse(
        val title: String,
        val location: String,
        val datetime: String,
        @SerializedName("duration_minutes") val durationMinutes: Int
    )

    // Three optional image URLs for the same announcement in different sizes.
    class AnnouncementImagesResponse(
        @SerializedName("small_image") val smallImage: String?,
        @SerializedName("large_image") val largeImage: String?,
        @SerializedName("ultrasmall_image") val ultrasmallImage: String?,
    )

}
