/*
 * Models a publication and its nested parts as immutable data classes, with a few mutable display
 * flags. PollData converts to and from JSON with Gson, and MessageType maps wire strings to
 * constants.
 */
package ru.brivavia.publications

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetDateTime
import ru.brivavia.network.response.publications.PostResponse

fun Post.PollData.toJSON(): String = Gson().toJson(this)
/**
 * Gson fills fields by reflection and bypasses the constructor, so non-null Kotlin properties can
 * still be null when the JSON lacks them; malformed JSON throws.
 */
fun String.toPollData(): Post.PollData = Gson().fromJson(this, Post.PollData::class.java)

/**
 * The last three var properties are display state with defaults, not parsed content, and they take
 * part in equals and copy.
 */
data class Post(
    val id: Long,
    val title: String?,
    val bodyHtml: String?,
    val attachedFiles: AttachedFiles,
    val canDeletePost: Boolean,
    val likes: Likes,
    val createdAt: OffsetDateTime,
    val author: UserShortInfo,
    val viewsCount: Int?,
    val sharedMessages: SharedMessages,
    val comments: Comments,
    val webUrl: String,
    val url: String,
    val messageType: MessageType?,
    val isManual: Boolean,
    val isEditable: Boolean,
    val attachedWikies: AttachedWikies,
    val group: Group?,
    val targetBanner: TargetBanner?,
    val attachedBadge: AttachedBadge?,
    val attachedLink: AttachedLink?,
    val pollData: PollData?,
    val topics: Topics?,
    val ccUsers: List<UserShortInfo>?,
    val isPinned: Boolean?,
    val canPinUnpinPost: Boolean?,
    val eventData: EventData?,
    val announcementImages: AnnouncementImages?,
    val ideaData: IdeaData?,
    var isShowingMenu: Boolean = true,
    var isShowingRevoteButton: Boolean = false,
    var isVotingBlocked: Boolean = false,
) : LikesProvider {

    // Exposes likes through LikesProvider so that posts and comments can share code that reads
    // likes.
    override val itemLikes: Likes
        get() = likes

    data class Likes(
        val count: Long,
        val users: List<UserShortInfo>
    )

    // The image_url key maps onto imageUrl.
    data class TargetBanner(
        @SerializedName("image_url") val imageUrl: String,
        val url: String
    )

    data class UserShortInfo(
        val id: Long,
        val fullName: String?,
        val photoUrl: String?,
        val photoUrlX2: String?,
        val mainAlias: String?,
        val photolayerUrl: String?,
    )

    data class AttachedFiles(
        val count: Int,
        val attachment: List<Attachment>
    )

    // Each size has its own snake_case key, and any of them may be missing.
    data class Image(
        @SerializedName("url_small") val urlSmall: String?,
        @SerializedName("url_large") val urlLarge: String?,
        @SerializedName("url_ultrasmall") val urlUltrasmall: String?,
        @SerializedName("url_medium") val urlMedium: String?,
    )

    data class Comments(
        val count: Long,
        val data: List<Comment>,
        val loadMoreUrl: String?,
        val countRemains: Long
    )

    data class Comment(
        val id: Long,
        val createdAt: OffsetDateTime,
        val author: UserShortInfo,
        val bodyHtml: String?,
        val isManual: Boolean,
        val isHelpful: Boolean,
        val isEditable: Boolean?,
        val attachedFiles: AttachedFiles?,
        val attachedWikies: AttachedWikies,
        val likes: Likes,
    ) : LikesProvider {
        override val itemLikes: Likes
            get() = likes
    }

    data class AttachedWikies(
        val count: Int,
        val data: List<AttachedWikiesShort>
    )

    // Holds full Post objects, so a post can nest shared posts recursively.
    data class SharedMessages(
        val count: Int,
        val data: List<Post>
    )

    data class Group(
        val id: Long?,
        val title: String?,
        val type: String
    )

    // string holds the exact wire value; BANNER is the only one written in snake_case.
    enum class MessageType(private val string: String) {
        TEXT("Text"),
        BADGE("Badge"),
        POLL("Poll"),
        PUBLISHEREVENT("PublisherEvent"),
        BANNER("target_banner"),
        IDEA("Idea"),
        ANNOUNCEMENT("Announcement"),
        USERCREATED("UserCreated"),
        GROUPCREATED("GroupCreated");

        companion object {
            /**
             * Exact, case-sensitive match: "Poll" gives POLL, while "poll" or an unknown value
             * gives null.
             */
            fun parse(value: String): MessageType? =
                values().find { it.string == value }
        }
    }

    data class AttachedBadge(
        val id: Long,
        val assignedTo: List<UserShortInfo>,
        val urlImage: String?
    )

    data class AttachedLink(
        val url: String,
        val title: String,
        val description: String,
        val urlImage: String?,
        val urlVideo: String?,
    )

    data class PollData(
        val mainHtml: String,
        val options: List<PollOption>,
        val allowAddOptions: Boolean,
        val isAnon: Boolean,
        val isMultipleChoice: Boolean,
    ) {
        /**
         * Concatenates voter lists in option order without removing duplicates, so a user who
         * voted for two options appears twice.
         */
        fun getUsers(): List<PostResponse.ShortUserInfo> {
            return options.map { it.votedUserDetails }.flatten()
        }
    }

    // votes.count is the figure PollOptionsManager uses for percentages.
    data class PollOption(
        val text: String,
        val votes: PollVote,
        val votedUserDetails: ArrayList<PostResponse.ShortUserInfo>
    )

    data class PollVote(
        val count: Int,
        val userIds: List<Long>,
        val isVoted: Boolean
    )

    data class Topics(
        val count: Int?,
        val data: List<TopicShort>
    )

    data class TopicShort(
        val label: String,
        val title: String
    )

    data class IdeaData(
        val title: String?,
        val problem: String?,
        val solution: String?,
        val results: String?,
        val status: String?
    )

    // Duration is given in whole minutes, counted from datetime.
    data class EventData(
        val title: String,
        val location: String,
        val datetime: OffsetDateTime,
        val durationMinutes: Int
    )

    data class AnnouncementImages(
        val smallImage: String?,
        val largeImage: String?,
        val ultrasmallImage: String?
    )
}
