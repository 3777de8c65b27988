/*
 * Contract for the network calls behind publications: creating posts of several kinds, loading
 * feeds page by page, reading and editing single posts and comments, polls, likes and complaints.
 * Every call is asynchronous, returning a Single or Completable. Feed calls come in pairs: a first
 * call by page or key, then a follow-up that takes a load-more URL with the page.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.network.requests.complain.PostComplainReason
import ru.brivavia.network.response.publications.PostResponse

interface PublicationsNetworkGateway {
    /**
     * Poll creation carries the option texts in order; the nullable group, attachments and
     * add-option flag may be left out, while anonymity and multiple choice must always be given.
     */
    fun createPoll(text: String, questionOptions: List<String>, groupId: Long?, allowUserAddOption: Boolean?, fileIds: List<String>?, isAnon: Boolean, useMultipleOptions: Boolean): Single<Long>
    fun createIdea(title: String, problem: String, solution: String, results: String, groupId: Long?, fileIds: List<String>?): Single<Long>
    fun createEvent(title: String, text: String, place: String, date: String, duration: Long, groupId: Long?, fileIds: List<String>?): Single<Long>
    fun createAnnouncement(groupId: Long?, title: String, text: String, attachIds: List<String>, previewImage: String): Single<Long>
    fun addVote(postId: Long, optionIndex: Int): Completable
    /**
     * Sends the full list of chosen option indexes and returns the poll's resulting data, unlike
     * addVote and removeVote, which change one index and return nothing.
     */
    fun updateVotedOptions(id: Long, votedOptions: List<Int>): Single<Post.PollData>
    fun addOption(id: Long, option: String): Single<Post.PollData>
    fun addOldOption(postId: Long, option: String): Completable
    fun getClearComment(commentId: Long): Single<String>
    fun editComment(commentId: Long, text: String): Completable
    fun getMyFollowingPublications(page: Int): Single<PostsData>
    /**
     * The load-more URL comes before the page here, but after it in getAllPublications; both
     * parameters are strings and ints, so swapping them does not compile.
     */
    fun getMyFollowingPublications(loadMoreUrl: String, page: Int): Single<PostsData>
    fun getAllPublications(page: Int): Single<PostsData>
    fun getAllPublications(page: Int, loadMoreUrl: String): Single<PostsData>
    fun getRecommended(page: Int): Single<PostsData>
    fun getGroupPublications(groupId: Long, page: Int): Single<PostsData>
    /**
     * Overloaded with the String version below; Kotlin picks the first-page call for a Long id and
     * the load-more call for a URL.
     */
    fun getUserPublications(userId: Long, page: Int): Single<PostsData>
    fun getPublication(postId: Long, commentsMode: String?): Single<Post>
    fun getPublicationWithPlainText(postId: Long, commentsMode: String?): Single<Post>
    fun loadMoreNews(url: String, page: Int): Single<PostsData>
    fun loadNews(page: Int): Single<PostsData>
    /**
     * The pair holds one page of users for the given option index and a Boolean alongside it.
     */
    fun getVotedUserDetails(messageId: Long, optionIndex: Int, page: Int): Single<Pair<List<PostResponse.ShortUserInfo>, Boolean>>
    /**
     * Attachment paths are nullable, so a comment may be sent with no attachment list at all.
     */
    fun sendPublicationComment(postId: Long, text: String, attachmentPaths: List<String>?): Completable
    fun editAnnouncement(postId: Long, text: String, title: String): Single<Post>
    fun editPublication(postId: Long, text: String): Single<Post>
    fun deleteComment(commentId: Long): Completable
    fun getPublicationsByTopicLabel(label: String, page: Int): Single<PostsData>
    fun getMorePublicationsByTopicLabel(loadMoreUrl: String, page: Int): Single<PostsData>
    fun addPostLike(postId: Long): Completable
    fun removePostLike(postId: Long): Completable
    fun addCommentLike(commentId: Long): Completable
    fun removeCommentLike(commentId: Long): Completable
    fun getMoreRecommended(loadMoreUrl: String, page: Int): Single<PostsData>
    fun getMoreGroupPublications(loadMoreUrl: String, page: Int): Single<PostsData>
    fun getUserPublications(loadMoreUrl: String, page: Int): Single<PostsData>
    fun removeVote(postId: Long, optionIndex: Int): Completable
    /**
     * Comments are paged only by the load-more URL; there is no page argument.
     */
    fun getMoreComments(loadMoreUrl: String): Single<Post.Comments>
    fun deletePublication(postId: Long): Completable
    fun updateFeedType(feedType: String): Completable
    /**
     * Unlike the other creation calls, badge and repost publications return only completion, with
     * no Long result.
     */
    fun createPublication(groupId: Long?, text: String, attachmentIds: List<String>?): Single<Long>
    fun createBadgePublication(badgeId: Long, text: String, assignToUserIds: List<String>): Completable
    fun createRepostPublication(text: String, sharedPostId: Long, groupId: Long, assignToUserIds: List<String>?): Completable
    fun sendPostComplain(id: Long, text: String, reason: PostComplainReason): Completable
}
