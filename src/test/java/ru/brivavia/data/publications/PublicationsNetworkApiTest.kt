/*
 * Drives PublicationsNetworkApi, with TopicsRepository and AnnouncementRepository, against the
 * server through StandInSession. signIn switches the acting user, and store adds groups and files
 * directly. Each test writes data as one user and reads it as another, checking loadMoreUrl paging
 * and per-user state such as likes, votes and views. It also checks the HTML the server makes from
 * plain text. Every call blocks, so the steps run strictly in order.
 */
package ru.brivavia.data.publications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.data.announcement.AnnouncementRepository
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.topics.TopicsRepository
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.Post.MessageType
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandInSession
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(BackendTestRunner::class)
class PublicationsNetworkApiTest {
    private val standIn = StandInSession()
    private val api = PublicationsNetworkApi(standIn.schedulers)

    @Test
    fun groupFeedPagesByLoadMoreUrlAndTopicsComeFromHashtags() {
        val me = standIn.signIn("Anna")
        val group = standIn.store.addGroup("Garden", "", "Public", me)
        // Creates posts "Note 0" to "Note 11" in the group, each ending with the #Tulips hashtag.
        repeat(12) { api.createPublication(group.id, "Note $it #Tulips", null).blockingGet() }

        // Page 0 does not hold all 12; its loadMoreUrl fetches the rest as page 1.
        val first = api.getGroupPublications(group.id, 0).blockingGet()
        val second = api.getMoreGroupPublications(first.loadMoreUrl!!, 1).blockingGet()
        // Together the two pages list the posts newest first, 11 down to 0; substringBefore(" <a")
        // cuts off the link the hashtag becomes in bodyHtml.
        assertEquals((11 downTo 0).map { "Note $it" }, (first.posts!! + second.posts!!).map { it.bodyHtml!!.substringBefore(" <a") })
        // The second page is the last, so it has no further URL.
        assertNull(second.loadMoreUrl)
        val post = first.posts!![0]
        assertEquals(MessageType.TEXT, post.messageType)
        assertEquals("Anna", post.author.fullName)
        assertEquals(group.id, post.group!!.id)
        // The topic's label is lowercase ("tulips"), while the topic search below keeps the
        // written title "Tulips".
        assertEquals("tulips", post.topics!!.data.single().label)

        assertEquals("Tulips", TopicsRepository(standIn.schedulers).search("tuli").blockingGet().single { it.label == "tulips" }.title)
        // The topic feed also pages: its first page plus the page at its loadMoreUrl add up to the
        // 12 tagged posts.
        assertEquals(12, api.getPublicationsByTopicLabel("tulips", 0).blockingGet().posts!!.size +
            api.getMorePublicationsByTopicLabel(api.getPublicationsByTopicLabel("tulips", 0).blockingGet().loadMoreUrl!!, 1).blockingGet().posts!!.size)
    }

    @Test
    fun eachKindOfPostIsCreatedEditedSharedAndDeleted() {
        // user only creates Vera; signIn makes Oleg the one who acts.
        val friend = standIn.user("Vera")
        val me = standIn.signIn("Oleg")
        val pollId = api.createPoll("Lunch?", listOf("Soup", "Salad"), null, true, null, false, false).blockingGet()
        val ideaId = api.createIdea("Bikes", "No parking", "Racks", "Fewer cars", null, null).blockingGet()
        val eventId = api.createEvent("Party", "Come", "Hall", "2031-05-01 18:30", 90, null, null).blockingGet()
        // The badge post names the friend by id as a string.
        api.createBadgePublication(3, "Thanks!", listOf(friend.id.toString())).blockingAwait()
        val group = standIn.store.addGroup("Canteen", "", "Public", me)
        // Shares the poll into the group as a repost, which becomes Oleg's newest post.
        api.createRepostPublication("Vote!", pollId, group.id, null).blockingAwait()

        assertEquals(listOf("Soup", "Salad"), api.getPublication(pollId, "LastPage").blockingGet().pollData!!.options.map { it.text })
        val idea = api.getPublication(ideaId, null).blockingGet()
        assertEquals(MessageType.IDEA to "Racks", idea.messageType to idea.ideaData!!.solution)
        val event = api.getPublication(eventId, null).blockingGet().eventData!!
        // The event time string is read in the device's default zone, so both sides are compared
        // as epoch seconds.
        assertEquals(LocalDateTime.of(2031, 5, 1, 18, 30).atZone(ZoneId.systemDefault()).toEpochSecond(), event.datetime.toEpochSecond())
        assertEquals(90, event.durationMinutes)
        val mine = api.getUserPublications(me.id, 0).blockingGet().posts!!
        assertEquals("Vera", mine.single { it.messageType == MessageType.BADGE }.attachedBadge!!.assignedTo.single().fullName)
        // mine[0] is the repost because the user's list comes newest first.
        val repost = mine[0]
        assertEquals(pollId to "Canteen", repost.sharedMessages.data.single().id to repost.group!!.title)

        val edited = api.editPublication(api.createPublication(null, "Draft", null).blockingGet(), "Final <b>#done</b>").blockingGet()
        assertTrue(edited.bodyHtml!!.startsWith("Final &lt;b&gt;<a href=\"brivavia://tags/done\">"))
        assertEquals("Final <b>#done</b>", api.getPublicationWithPlainText(edited.id, null).blockingGet().bodyHtml)
        api.deletePublication(edited.id).blockingAwait()
        // test() collects the error instead of throwing; a deleted post answers with a ServerError
        // of type message_not_found.
        assertEquals("message_not_found", (api.getPublication(edited.id, null).test().errors().single() as ServerError).errorType)
    }

    @Test
    fun likesVotesAndCommentsAreKeptPerUser() {
        val author = standIn.signIn("Ivan")
        // Ivan creates the three-option poll; Maria then signs in and likes and votes as voter.
        val id = api.createPoll("Where?", listOf("Here", "There", "Nowhere"), null, true, null, false, true).blockingGet()
        val voter = standIn.signIn("Maria")
        api.addPostLike(id).blockingAwait()
        assertTrue(LikesProcessor.isLikedByMe(voter.id, api.getPublication(id, "LastPage").blockingGet()))
        // Voting for options 0 and 2 marks them, and only them, as voted by the current user.
        assertEquals(listOf(true, false, true), api.updateVotedOptions(id, listOf(0, 2)).blockingGet().options.map { it.votes.isVoted })
        assertEquals(listOf("Maria"), api.getVotedUserDetails(id, 2, 1).blockingGet().first.map { it.fullName })
        // Adding an option grows the poll from three to four options.
        assertEquals(4, api.addOption(id, "Anywhere").blockingGet().options.size)
        // Maria writes comments c0 to c6.
        repeat(7) { api.sendPublicationComment(id, "c$it", null).blockingAwait() }

        // Back as the author, the like is not his and the vote counts show Maria's one vote for
        // options 0 and 2.
        standIn.signIn(author)
        var post = api.getPublication(id, "LastPage").blockingGet()
        assertFalse(LikesProcessor.isLikedByMe(author.id, post))
        assertEquals(listOf(1, 0, 1, 0), post.pollData!!.options.map { it.votes.count })
        // The post carries the newest five comments, oldest first, with countRemains 2 for the
        // older ones.
        assertEquals(listOf("c2", "c3", "c4", "c5", "c6") to 2L, post.comments.data.map { it.bodyHtml } to post.comments.countRemains)
        // The comments' loadMoreUrl gives the two older ones, c0 and c1.
        val older = api.getMoreComments(post.comments.loadMoreUrl!!).blockingGet()
        assertEquals(listOf("c0", "c1"), older.data.map { it.bodyHtml })
        // The author likes c6 and deletes c0, a comment Maria wrote.
        api.addCommentLike(post.comments.data.last().id).blockingAwait()
        api.deleteComment(older.data[0].id).blockingAwait()

        standIn.signIn(voter)
        // The id of c6, taken from the post the author loaded.
        val last = post.comments.data.last().id
        // Maria edits her own c6; getClearComment returns the new text.
        api.editComment(last, "fixed").blockingAwait()
        assertEquals("fixed", api.getClearComment(last).blockingGet())
        api.removePostLike(id).blockingAwait()
        // An empty option list withdraws every vote, so all four counts drop to 0 along with the
        // like count.
        api.updateVotedOptions(id, emptyList()).blockingGet()
        post = api.getPublication(id, null).blockingGet()
        assertEquals(0L to listOf(0, 0, 0, 0), post.likes.count to post.pollData!!.options.map { it.votes.count })
        // c0 is gone and c6 reads "fixed"; the six left fit on one page.
        assertEquals(listOf("c1", "c2", "c3", "c4", "c5", "fixed"), post.comments.data.map { it.bodyHtml })
        // The author's like on c6 outlasts Maria's edit of it.
        assertEquals(author.id, post.comments.data.last().likes.users.single().id)
    }

    @Test
    fun announcementsAreStoriesOfTheirGroupAndRememberViews() {
        val admin = standIn.signIn("Lena")
        // A PrivateVisible group: until Kira is a member, her announcement list has no entry for
        // it.
        val group = standIn.store.addGroup("Office", "", "PrivateVisible", admin)
        val preview = standIn.store.addFile("door.png", "image/png", ByteArray(4), admin)
        val id = api.createAnnouncement(group.id, "Closed", "Holiday on Monday", emptyList(), preview.id).blockingGet()
        val reader = standIn.signIn("Kira")
        val announcements = AnnouncementRepository(standIn.schedulers)
        assertTrue(announcements.getAnnouncements().blockingGet().none { it.groupDetail?.id == group.id })

        // Adding the reader's id to the group's members in the store is enough for the story to
        // appear.
        group.members += reader.id
        val story = announcements.getAnnouncements().blockingGet().single { it.groupDetail?.id == group.id }.announcements.single()
        assertEquals(id to false, story.id to story.isViewed)
        // Reading the announcement marks it viewed for this user and counts one view.
        announcements.readAnnouncement(id).blockingAwait()
        assertEquals(true to 1, announcements.getAnnouncementsForGroup(group.id).blockingGet().single().let { it.isViewed to it.viewsCount })
        val post = api.loadNews(0).blockingGet().posts!!.first { it.id == id }
        assertEquals(MessageType.ANNOUNCEMENT to "Closed", post.messageType to post.title)
        // The announcement also appears in the news feed as an ANNOUNCEMENT post whose large image
        // URL ends with the preview file's id.
        assertTrue(post.announcementImages!!.largeImage!!.endsWith(preview.id))
    }
}
