/*
 * Exercises GroupsRepository while StandInSession switches the acting user. In the first test,
 * joining a private group by alias only leaves a request; the owner's add makes a member, a
 * member's add only invites, the invitee joins and then leaves, and member counts follow each
 * step. In the second test, a hidden group is listed for its owner but reported as not found to a
 * stranger, and the group lists page by 20 until an empty page.
 */
package ru.brivavia.data.group

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.data.network.ServerError
import ru.brivavia.group.GroupType
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandInSession

@RunWith(BackendTestRunner::class)
class GroupsRepositoryTest {
    private val standIn = StandInSession()
    private val groups = GroupsRepository(standIn.schedulers, Gson(), standIn.app)

    @Test
    fun privateGroupsTakeMembersByRequestOrInvitation() {
        // user() creates an account without switching to it; signIn switches the session to a new
        // or given user.
        val guest = standIn.user("Petr")
        val invitee = standIn.user("Zoya")
        val owner = standIn.signIn("Olga")
        val group = groups.create("Chess club", "Moves", "PrivateVisible").blockingGet()
        // "PrivateVisible" comes back as GroupType.HIDDEN, with the creator as its only member.
        assertEquals(GroupType.HIDDEN to 1, group.type to group.stats!!.members)
        assertEquals(true to true, group.isJoinedByCurrentUser to group.currentUserCanPublishAnnouncements)

        standIn.signIn(guest)
        groups.joinByAlias(group.mainAlias!!).blockingAwait()
        val progress = groups.getInvitationProgress(group.mainAlias!!).blockingGet()
        // Joining by alias has not made the guest a member, and the progress shows an invitation
        // rather than a join.
        assertEquals(false to true, progress.join to progress.invite)

        standIn.signIn(owner)
        assertEquals(listOf("Petr"), groups.addParticipants(group.id, listOf(guest.id)).blockingGet().addedToGroup!!.map { it.fullName })
        standIn.signIn(guest)
        // Adding by a plain member lands the user in invitedToGroup, while the owner's add above
        // landed Petr in addedToGroup.
        assertEquals(listOf("Zoya"), groups.addParticipants(group.id, listOf(invitee.id)).blockingGet().invitedToGroup!!.map { it.fullName })
        standIn.signIn(invitee)
        groups.joinGroup(group.id).blockingAwait()
        // Owner, Petr and Zoya make 3 members.
        assertEquals(3, groups.getGroup(group.id).blockingGet().stats!!.members)
        assertEquals(listOf(group.id), groups.getGroupsForUser(invitee.id, 1).blockingGet().map { it.id })
        assertEquals(group.id, groups.autoComplete("chess").blockingGet().single { it.id == group.id }.id)

        groups.leaveGroup(group.id).blockingAwait()
        // After leaving, the group still loads but shows not joined, and 3 - 1 = 2 members.
        assertEquals(false to 2, groups.getGroup(group.id).blockingGet().let { it.isJoinedByCurrentUser to it.stats!!.members })
    }

    @Test
    fun hiddenGroupsAreUnknownToOutsidersAndPagesEndEmpty() {
        // Reads pages from 1 lazily and stops at the first empty page, so the listing must end
        // with an empty page for this to finish.
        val allGroups = { generateSequence(1) { it + 1 }.map { groups.getAllGroups(it).blockingGet() }.takeWhile { it.isNotEmpty() }.toList() }
        val owner = standIn.signIn("Igor")
        val hidden = groups.create("Board", "", "PrivateHidden").blockingGet()
        repeat(20) { groups.create("Team $it", "", "Public").blockingGet() }
        // 21 groups exist, and page 1 holds the first 20 of them.
        assertEquals(20, allGroups().first().size)
        assertEquals(true, allGroups().flatten().any { it.id == hidden.id })
        // Getting the owner's groups pages the same way: 20 on page 1 and 1 on page 2.
        assertEquals(listOf(20, 1), listOf(1, 2).map { groups.getGroupsForUser(owner.id, it).blockingGet().size })

        standIn.signIn("Stranger")
        // test() collects the error instead of throwing; a stranger gets errorType
        // group_not_found, and the group is also missing from the full listing.
        assertEquals("group_not_found", (groups.getGroup(hidden.id).test().errors().single() as ServerError).errorType)
        assertEquals(false, allGroups().flatten().any { it.id == hidden.id })
    }
}
