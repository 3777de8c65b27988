/*
 * Writes a profile, photo, photolayer and follows through UsersRepository, then reads them back.
 * Some reads happen as another user to see what is hidden. StandIn.connect gives the settings that
 * signInAs changes, so every later call acts as the user signed in last. NotificationsRepository
 * is checked on the notification that a follow produces for the followed user.
 */
package ru.brivavia.data.users

import android.util.Base64
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.brivavia.data.notifications.NotificationsRepository
import ru.brivavia.network.requests.complain.UserComplainReason
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandIn
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.brivavia.testing.StandIn.signInAs
import ru.brivavia.users.Account
import ru.brivavia.users.Period
import ru.brivavia.users.University
import ru.brivavia.users.Work

/** UsersRepository and NotificationsRepository reading what the stand-in keeps. */
@RunWith(BackendTestRunner::class)
class UsersRepositoryTest {
    private val settings = StandIn.connect()
    private val users = UsersRepository(StandIn.schedulers)
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun profileEditsPhotoAndCv() {
        val me = settings.signInAs(newUser("Irina"))
        // The birthday string comes back as a threeten LocalDate, and the two names make fullName.
        val user = users.updateMyUser("Irina", "Orlova", "Sales", "Head", "1990-05-17", "About", "Chess", "Kazan").blockingGet()
        assertEquals("Irina Orlova", user.fullName)
        assertEquals(org.threeten.bp.LocalDate.of(1990, 5, 17), user.birthday)
        assertEquals("Sales", user.info.subdivision)
        users.updateLanguages("ru, en").blockingAwait()
        // Date(0) is the epoch start, used as a fixed date for the work period and the graduation.
        users.updateWorkplaces(listOf(Work("Shop", Period(Date(0), null), "sold", "Clerk"))).blockingAwait()
        users.updateUniversities(listOf(University("KFU", "Maths", Date(0)))).blockingAwait()
        // changeYearVisibility(true) shows up below as isHiddenYearBirthDate true, and
        // changePhoneVisibility(false) as isPhoneHidden true.
        users.changeYearVisibility(true).blockingAwait()
        users.changePhoneVisibility(false).blockingAwait()
        users.saveSocialAccounts(listOf(Account("TELEGRAM", "@irina"))).blockingAwait()
        users.updatePresenceStatus("icon", "On leave").blockingAwait()
        users.sendUserComplain(me.id, "test", UserComplainReason.SPAM).blockingAwait()
        // Completable.blockingGet returns the error instead of throwing, so a non-null result
        // means the phone change fails.
        assertNotNull(users.updateMyPhone("+70000000009").ignoreElement().blockingGet())

        val big = users.getBigUser(me.id).blockingGet()
        assertEquals("Shop", big.info.workExperiences.single().title)
        assertEquals("KFU", big.info.educations.single().title)
        assertEquals(true, big.info.isHiddenYearBirthDate)
        assertEquals("ru, en", big.info.languages)
        assertTrue(big.contacts.isPhoneHidden)
        assertEquals(Account("TELEGRAM", "@irina"), big.contacts.accounts.single())

        val photo = File(app.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        users.uploadMyUserAvatar(photo.path).blockingAwait()
        // Adds a photolayer to the store; it is the last one available, and selecting it sets the
        // user's photolayerUrl.
        server.store.photolayers += "spring" to server.baseUrl + "layers/spring.png"
        users.setPhotolayer(users.getAvailablePhotolayers().blockingGet().last().id).blockingAwait()
        val again = users.getUser(me.id).blockingGet()
        assertNotNull(again.avatar!!.thumb)
        assertEquals(server.baseUrl + "layers/spring.png", again.photolayerUrl)
        assertEquals("On leave", again.presenceStatus)
        assertEquals("@irina", again.contacts.telegram)

        settings.signInAs(newUser("Oleg"))
        // Signed in as another user, the hidden phone comes back null.
        assertNull(users.getBigUser(me.id).blockingGet().contacts.phone)
        // The CV comes as Base64 text that decodes (flag 0, Base64.DEFAULT) to bytes that start
        // with "%PDF".
        assertTrue(String(Base64.decode(users.downloadCV(me.id).blockingGet(), 0)).startsWith("%PDF"))
    }

    @Test
    fun followsListsSearchAndNotifications() {
        // star is only created; fan signs in and does the following.
        val star = newUser("Star", "Zvezdova")
        val fan = settings.signInAs(newUser("Fan"))
        users.followUser(star.id).blockingAwait()
        assertTrue(users.getUser(star.id).blockingGet().isFollowedByCurrentUser)
        assertEquals(1L, users.getUserStats(star.id).blockingGet().followers)
        assertEquals(listOf(fan.id), users.getFollowers(star.id, 1).blockingGet().data.map { it.id })
        // Searching the lowercase surname finds the user whose surname is "Zvezdova".
        assertEquals(listOf(star.id), users.search("zvezdova").blockingGet().map { it.id })
        // 21 more users make page 1 of the user list report hasMore.
        repeat(21) { newUser("Extra$it") }
        assertTrue(users.getUsers(1).blockingGet().hasMore)

        settings.signInAs(star)
        // The repository keeps its unread state in the private SharedPreferences file "test" (mode
        // 0).
        val notifications = NotificationsRepository(StandIn.schedulers, app.getSharedPreferences("test", 0))
        notifications.fetch().blockingAwait()
        val got = notifications.load().blockingGet().single()
        // The follow made earlier reaches star as a new_follower notification pointing at fan's
        // id.
        assertEquals("new_follower" to fan.id, got.type to got.gotoId)
        assertEquals(1, notifications.unreadCount)
        // After read and a fresh fetch, the unread count falls from 1 to 0.
        notifications.read(got).andThen(notifications.fetch()).blockingAwait()
        assertEquals(0, notifications.unreadCount)
        // Only the last setting is given, as false; newFollower turns off while postLike stays
        // true.
        notifications.setPushSettings(null, null, null, null, null, null, null, null, null, false).blockingAwait()
        val push = notifications.getPushSettings().blockingGet()
        assertFalse(push.newFollower)
        assertTrue(push.postLike)

        settings.signInAs(fan)
        // After unfollowing, the follower count goes back to 0.
        users.unFollowUser(star.id).blockingAwait()
        assertEquals(0L, users.getUserStats(star.id).blockingGet().followers)
    }
}
