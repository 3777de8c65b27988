/*
 * Opens links through DeeplinksActivity with VIEW intents built on the server's base URL, and
 * checks through Screens which activity starts next. Each test first starts the app signed in as a
 * new user and expects MainActivity, so links open inside a running session. A group link opens
 * GroupActivity and a People/ alias link opens the profile. A file link finishes without a screen
 * after queueing a DownloadManager request. A link to another host leads to SplashActivity.
 */
package ru.brivavia.deeplinks

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.Ui
import ru.brivavia.main.MainActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.splash.SplashActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.brivavia.user.profile.UserProfileActivity

/** Links to the portal opened in the app: each goes to its screen, others back to the start. */
@RunWith(BackendTestRunner::class)
class DeeplinksTest {
    private val server = StandIn.server
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the launched DeeplinksActivity, so tests can feed it results or watch it finish.
     */
    private fun open(link: String) =
        Screens.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, DeeplinksActivity::class.java))

    @Test
    fun profileLinkOpensTheProfileByItsAlias() {
        val me = StandIn.newUser("Lena")
        // The alias includes the user's id, so it is unique even when other users share the
        // server.
        val colleague = StandIn.newUser("Petr", "Link").apply { alias = "petr.link$id" }
        assertTrue(Screens.startApp(me).let { Screens.next() } is MainActivity)
        open(server.baseUrl + "People/" + colleague.alias)
        val profile = Screens.next()!!
        assertTrue(profile is UserProfileActivity)
        // Waits until the profile has loaded and shows the colleague's full name.
        Screens.waitFor { "Petr Link" in Screens.texts(profile) }
    }

    @Test
    fun postLinkOpensThePublicationAndForeignLinkGoesToTheStart() {
        val me = StandIn.newUser("Ivan")
        assertTrue(Screens.startApp(me).let { Screens.next() } is MainActivity)
        open(server.baseUrl + "UserItems/Details/42")
        assertTrue(Screens.next() is PublicationActivity)
        // A link to a host other than the server's opens SplashActivity.
        val links = open("https://elsewhere.example/People/someone")
        val start = Screens.next()!!
        assertTrue(start is SplashActivity)
        shadowOf(links).receiveResult(start.intent, Activity.RESULT_CANCELED, null) // the start is left
        assertTrue(links.isFinishing) // rather than opening the start again
    }

    @Test
    fun groupLinkOpensTheGroupAndFileLinkDownloadsTheFile() {
        val me = StandIn.newUser("Nina")
        // The group title and file name include the user's id so they do not clash across tests.
        val g = server.store.addGroup("Link club ${me.id}", "", "Public", me)
        val file = server.store.addFile("minutes${me.id}.pdf", "application/pdf", ByteArray(8), me)
        assertTrue(Screens.startApp(me).let { Screens.next() } is MainActivity)
        open(server.baseUrl + "Groups/" + g.alias)
        val group = Screens.next()!!
        assertTrue(group is GroupActivity)
        Ui.shown(group, g.title)

        val links = open(server.baseUrl + "Files?fileId=" + file.id)
        // The file link opens no screen; the activity finishes by itself.
        Screens.waitFor { links.isFinishing }
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The newest DownloadManager request is the one this link queued.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(file.name, request.title)
        // The request URI's last segment is a key in the store's tempLinks, which maps back to the
        // file's id.
        assertEquals(file.id, server.store.tempLinks[request.uri.lastPathSegment]!!.fileId)
    }
}
