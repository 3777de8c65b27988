/*
 * Checks a group's docs tab. Folders, wiki pages, and files attached to the group's posts are
 * written straight into the store. docsOf waits until the pager has all three pages before
 * selecting page 2, because ViewPager ignores currentItem while its adapter is missing or empty.
 * Tapping an entry must then open the folder, wiki or fullscreen viewer screen with the matching
 * content.
 */
package ru.brivavia.group.docs

import android.app.Activity
import android.util.Base64
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.brivavia.app.R
import ru.brivavia.fullscreenimage.docs.FullscreenDocsActivity
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.Ui
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.standin.Folder
import ru.kingdom.standin.Group
import ru.kingdom.standin.Post
import ru.kingdom.standin.User
import ru.kingdom.standin.WikiPage

@RunWith(BackendTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough that each list shows its rows below the headers
class GroupDocsTest {
    private val store get() = StandIn.server.store

    /** The docs tab of [g]'s screen, for [user] signed in. */
    private fun docsOf(user: User, g: Group): Activity {
        val group = Screens.startApp(user).let { Screens.launch(GroupActivity.createIntent(it, g.id)) }
        Screens.waitFor { group.findViewById<ViewPager>(R.id.vpGroup).adapter?.count == 3 }
        group.findViewById<ViewPager>(R.id.vpGroup).currentItem = 2
        return group
    }

    /** A post in [g] carrying files of these names. */
    private fun postFiles(g: Group, author: User, vararg names: String) {
        val files = names.map { store.addFile(it, null, byteArrayOf(1, 2), author) }
        // The post is filed under g.id, so its files count as the group's; the two content bytes
        // are never checked.
        Post(store.newId(), author.id, "Post", "", g.id).apply { fileIds = files.map { it.id } }.also { store.posts[it.id] = it }
    }

    @Test
    fun groupDocsShowFoldersWikiPagesAndFilesAndAFolderOpens() {
        val me = StandIn.newUser("Nina")
        val g = store.addGroup("Library", "", "Public", me)
        val plan = store.addFile("plan.pdf", "application/pdf", ByteArray(100), me)
        // plan.pdf sits inside the folder, so it is looked for only after the folder opens.
        Folder(store.newId(), "Plans", g.id, null).apply { fileIds += plan.id }.also { store.folders[it.id] = it }
        WikiPage(store.newId(), "Rules", "<p>Quiet</p>", g.id, null).also { store.wikis[it.id] = it }
        postFiles(g, me, "notes.txt")
        val group = docsOf(me, g)
        Ui.shown(group, "Rules")
        Ui.shown(group, "notes.txt")

        Ui.tap(group, "Plans")
        val folder = Screens.next()!!
        assertTrue(folder is GroupFolderActivity)
        assertEquals("Plans", (folder as AppCompatActivity).supportActionBar!!.title)
        Ui.shown(folder, "plan.pdf")
    }

    @Test
    fun aWikiPageOpensWithItsBody() {
        val me = StandIn.newUser("Olga")
        val g = store.addGroup("Wiki", "", "Public", me)
        WikiPage(store.newId(), "Rules", "<p>Be <b>quiet</b></p>", g.id, null).also { store.wikis[it.id] = it }
        Ui.tap(docsOf(me, g), "Rules")
        val wiki = Screens.next()!!
        assertTrue(wiki is WikiActivity)
        val web = wiki.findViewById<WebView>(R.id.webView)
        Screens.waitFor { shadowOf(web).lastLoadData != null }
        // Robolectric records what loadData received; the body is compared after Base64 decoding,
        // so the screen must hand it over Base64-encoded.
        assertEquals("<p>Be <b>quiet</b></p>", String(Base64.decode(shadowOf(web).lastLoadData.data, Base64.DEFAULT)))
    }

    @Test
    fun imagesOpenFullscreenAndPageOnPastTheLoadedOnes() {
        val me = StandIn.newUser("Pavel")
        val g = store.addGroup("Photos", "", "Public", me)
        // Twenty-one names, img00.png to img20.png, from the two-digit format.
        postFiles(g, me, *Array(21) { "img%02d.png".format(it) })
        Ui.tap(docsOf(me, g), "img00.png")
        val viewer = Screens.next()!! as FullscreenDocsActivity
        // The expected total is 20, not 21, so the viewer starts out knowing only the first loaded
        // batch of images.
        assertEquals(viewer.getString(R.string.fullscreen_from, 1, 20), viewer.supportActionBar!!.title)

        viewer.findViewById<ViewPager>(R.id.vpImages).currentItem = 20
        // Moving to index 20, past that batch, must load the rest, after which the title reads 21
        // of 21.
        Screens.waitFor { viewer.supportActionBar!!.title == viewer.getString(R.string.fullscreen_from, 21, 21) }
    }
}
