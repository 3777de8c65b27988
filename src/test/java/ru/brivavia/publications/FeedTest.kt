package ru.brivavia.publications

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.github.piasy.biv.view.BigImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.group.Ui
import ru.brivavia.publications.FeedScreens.choose
import ru.brivavia.publications.FeedScreens.confirm
import ru.brivavia.publications.FeedScreens.feed
import ru.brivavia.publications.FeedScreens.items
import ru.brivavia.publications.FeedScreens.layout
import ru.brivavia.publications.FeedScreens.loaded
import ru.brivavia.publications.FeedScreens.openFeed
import ru.brivavia.publications.FeedScreens.png
import ru.brivavia.publications.FeedScreens.posts
import ru.brivavia.publications.FeedScreens.published
import ru.brivavia.publications.FeedScreens.row
import ru.brivavia.publications.FeedScreens.rowOf
import ru.brivavia.publications.FeedScreens.store
import ru.brivavia.publications.FeedScreens.text
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.AttachedLink
import ru.kingdom.standin.Badge
import ru.kingdom.standin.Banner
import ru.kingdom.standin.WikiPage
import ru.kingdom.standin.fileUrl
import ru.kingdom.standin.postWebUrl
import ru.kingdom.standin.Post as StoredPost
import java.time.Duration

/** The main feed (MainActivity's first page): reading, paging, feed types, likes and row menus. */
@RunWith(BackendTestRunner::class)
class FeedTest {
    @Test
    fun feedShowsPostsOthersPublished() {
        val author = StandIn.newUser("Anna", "Author")
        val post = published(author, "Quarterly results are out")
        val main = openFeed(StandIn.newUser("Mira"))

        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == post.id } }
        val row = rowOf(list, post.id)
        assertEquals("Quarterly results are out", text(row, R.id.tvAnnouncementText))
        // The author's name must appear within the row's name field. That field's whole text is
        // also the failure message.
        assertTrue(text(row, R.id.tvName), text(row, R.id.tvName).contains("Anna Author"))
        // The header under the stories names the feed shown: recommended, the default.
        assertEquals(PublicationsType.RECOMMENDED.toString(), text(row(list, 1), R.id.tvName))
    }

    @Test
    fun likeThenUnlikeAPost() {
        val post = published(StandIn.newUser("Liam"), "Likeable news")
        val me = StandIn.newUser("Mira")
        val list = feed(openFeed(me))
        Screens.waitFor { posts(list).any { it.id == post.id } }

        rowOf(list, post.id).findViewById<View>(R.id.tvLikesCount).performClick()
        // The like is confirmed on the server side, in the post's likers, before the row's counter
        // is checked.
        Screens.waitFor { me.id in post.likers }
        assertEquals("1", text(rowOf(list, post.id), R.id.tvLikesCount))

        // Without moving the clock a second on, the second tap would fall inside the guard and be
        // ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the row's double-tap guard
        rowOf(list, post.id).findViewById<View>(R.id.tvLikesCount).performClick()
        Screens.waitFor { me.id !in post.likers }
        // A count of zero shows as an empty label, not "0".
        assertEquals("", text(rowOf(list, post.id), R.id.tvLikesCount))
    }

    @Test
    fun aLikeTheServerRefusesIsUndone() {
        val post = published(StandIn.newUser("Liam"), "Soon to be withdrawn")
        val list = feed(openFeed(StandIn.newUser("Mira")))
        Screens.waitFor { posts(list).any { it.id == post.id } }
        // Removing the post from the store only after it is in the feed makes the server refuse
        // the like that follows.
        store.posts.remove(post.id)

        rowOf(list, post.id).findViewById<View>(R.id.tvLikesCount).performClick()
        // Checked with no wait: the row shows the like before the server answers.
        assertEquals("1", text(rowOf(list, post.id), R.id.tvLikesCount))

        // When the refusal arrives, the counter returns to empty.
        Screens.waitFor { text(rowOf(list, post.id), R.id.tvLikesCount) == "" }
    }

    @Test
    fun pullingToRefreshShowsNewPosts() {
        val list = feed(openFeed(StandIn.newUser("Mira")))
        // This post is published after the feed loaded, so only a refresh can bring it in.
        val fresh = published(StandIn.newUser("Nina"), "Just published")

        val refresh = list.parent as androidx.swiperefreshlayout.widget.SwipeRefreshLayout
        // The indicator is switched on by hand, so the later check shows that the screen turned it
        // off after reloading.
        refresh.isRefreshing = true
        (androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
            .onRefresh() // what the layout calls when the user pulls it down

        Screens.waitFor { posts(list).any { it.id == fresh.id } }
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun switchingToFollowingShowsFollowedAuthorsAndTellsTheServer() {
        val me = StandIn.newUser("Mira")
        val followed = StandIn.newUser("Fay")
        store.follows += me.id to followed.id
        val theirs = published(followed, "From someone I follow")
        published(StandIn.newUser("Oleg"), "From a stranger")
        val list = feed(openFeed(me))

        switchFeed(list, PublicationsType.FOLLOWING)

        // Exactly one post, the followed author's, must remain, so the stranger's post proves the
        // filter works.
        Screens.waitFor { posts(list).map { it.id } == listOf(theirs.id) }
        // The chosen type is also stored for this user on the server, under the name "Following".
        assertEquals("Following", store.feedTypes[me.id])
        assertEquals(PublicationsType.FOLLOWING.toString(), text(row(list, 1), R.id.tvName))
    }

    @Test
    fun switchingToMyShowsOnlyMyPosts() {
        val me = StandIn.newUser("Mira")
        val mine = published(me, "My own note")
        published(StandIn.newUser("Oleg"), "Not mine")
        val list = feed(openFeed(me))

        switchFeed(list, PublicationsType.MY)

        Screens.waitFor { posts(list).map { it.id } == listOf(mine.id) }
        assertEquals(PublicationsType.MY.toString(), text(row(list, 1), R.id.tvName))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnceAndNoMoreAfterTheLast() {
        val me = StandIn.newUser("Mira")
        val author = StandIn.newUser("Paul")
        store.follows += me.id to author.id
        // Twelve posts against a first page of ten leave a second page of two.
        val all = (1..12).map { published(author, "Post $it") }
        val list = feed(openFeed(me))
        switchFeed(list, PublicationsType.FOLLOWING)
        Screens.waitFor { posts(list).size == 10 }

        // Two scrolls to the end before the page arrives ask for it once.
        scrollToEnd(list)
        scrollToEnd(list)
        Screens.waitFor { posts(list).size >= 12 }
        // Lets any duplicate request finish before the exact comparison below, which a second copy
        // of the page would break.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The feed lists posts newest first, so the expected order is the order of publishing,
        // reversed.
        assertEquals(all.map { it.id }.reversed(), posts(list).map { it.id })

        // After the last page the end of the list asks for nothing and shows no spinner.
        scrollToEnd(list)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(12, posts(list).size)
        // The load-more item is the spinner row; it must be gone once the last page is in.
        assertFalse(items(list).contains(LoadMoreDelegate.Item))
    }

    @Test
    fun aPostsImageOpensFullscreen() {
        val author = StandIn.newUser("Anna")
        val post = published(author, "At the sea").apply { fileIds = listOf(store.addFile("sea.png", "image/png", png, author).id) }
        val list = feed(openFeed(StandIn.newUser("Mira")))
        Screens.waitFor { posts(list).any { it.id == post.id } }

        rowOf(list, post.id).findViewById<View>(R.id.ivImageOne).performClick()
        val viewer = Screens.next() as FullScreenActivity
        val image = viewer.findViewById<ViewPager>(R.id.vpImages).getChildAt(0) as BigImageView
        // The pager's first child is the image viewer, and its file is set once the image is fully
        // fetched.
        Screens.waitFor { image.currentImageFile != null }
    }

    @Test
    fun pinsWikisLinksBannersAndBadgeIconsFromThePortalShowInTheFeed() {
        val colleague = StandIn.newUser("Vera").apply { photo = png }
        fun imageUrl(name: String) = StandIn.server.fileUrl(store.addFile(name, "image/png", png, colleague))
        store.photolayers += "gold${colleague.id}" to imageUrl("gold.png")
        // The photolayer id set on the user is the key under which the layer's image URL was
        // stored.
        colleague.photolayerId = "gold${colleague.id}"
        val wiki = WikiPage(store.newId(), "Onboarding", "<p>Read first</p>", null, null).also { store.wikis[it.id] = it }
        val pinned = published(colleague, "Start here").apply {
            pinned = true
            wikiIds = listOf(wiki.id)
            link = AttachedLink("https://docs.example.org/guide", "Guide", "How we work")
        }
        val target = published(colleague, "Where the banner leads")
        // The banner post points its image at a stored file and its link at the target post's web
        // address.
        val banner = StoredPost(store.newId(), colleague.id, "target_banner", "", null)
            .apply { this.banner = Banner(store.addFile("banner.png", "image/png", png, colleague).id, StandIn.server.postWebUrl(target.id)) }
            .also { store.posts[it.id] = it }
        val me = StandIn.newUser("Mira")
        val badge = Badge(store.newId(), "Star", "Helps", imageUrl("star.png"), "", 1, 0).also { store.badges[it.id] = it }
        val thanks = StoredPost(store.newId(), colleague.id, "Badge", "Thank you", null)
            .apply { badgeId = badge.id; assignedTo = listOf(me.id) }.also { store.posts[it.id] = it }
        val main = openFeed(me)
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == pinned.id } }

        val row = rowOf(list, pinned.id)
        assertTrue(row.findViewById<View>(R.id.ivPinned).isShown)
        // Rows are fetched again on each poll because rebinding may give the post a new row view.
        Screens.waitFor { loaded(rowOf(list, pinned.id), R.id.ivAvatar) && loaded(rowOf(list, pinned.id), R.id.ivPhotolayer) }
        assertEquals("docs.example.org", text(row, R.id.tvLinkHost))
        row.findViewById<View>(R.id.vgLinkContainer).performClick()
        val browse = shadowOf(main.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://docs.example.org/guide", browse.action to browse.dataString)
        // The clickable part of the wiki entry is found by climbing from the view that shows the
        // page title up to the first ancestor with a click listener.
        var wikiRow: View = Ui.find(rowOf(list, pinned.id), "Onboarding")!!
        while (!wikiRow.hasOnClickListeners()) wikiRow = wikiRow.parent as View
        wikiRow.performClick()
        val page = Screens.next()!!.findViewById<WebView>(R.id.webView)
        Screens.waitFor { shadowOf(page).lastLoadData != null }
        // The web view received the page body Base64-encoded, so it is decoded before being
        // compared with the stored HTML.
        assertEquals(wiki.bodyHtml, String(Base64.decode(shadowOf(page).lastLoadData.data, Base64.DEFAULT)))

        Screens.waitFor { loaded(rowOf(list, thanks.id), R.id.ivBadge) }
        Screens.waitFor { loaded(rowOf(list, banner.id), R.id.ivAnnouncementImage) }
        rowOf(list, banner.id).findViewById<View>(R.id.ivAnnouncementImage).performClick()
        // A link to the portal's own post address is handled by DeeplinksActivity rather than an
        // outside browser.
        val opened = Screens.next()!! // the portal's own address opens inside the app
        assertEquals(DeeplinksActivity::class.java to StandIn.server.postWebUrl(target.id), opened.javaClass to opened.intent.dataString)
    }

    @Test
    fun deleteMyPostFromItsRowMenu() {
        val me = StandIn.newUser("Mira")
        val mine = published(me, "Posted by mistake")
        val main = openFeed(me)
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == mine.id } }

        rowOf(list, mine.id).findViewById<View>(R.id.ivMenu).performClick()
        choose(main.getString(R.string.publication_delete))
        // Deletion happens only after the confirmation dialog is accepted.
        confirm()

        Screens.waitFor { posts(list).none { it.id == mine.id } }
        assertFalse(store.posts.containsKey(mine.id))
    }

    @Test
    fun aPostsFileDownloadsOnceStorageIsGrantedAndOpensFromTheDownloads() {
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        val author = StandIn.newUser("Fedor")
        val post = published(author, "Minutes").apply { fileIds = listOf(store.addFile("minutes.txt", "text/plain", byteArrayOf(1), author).id) }
        val main = openFeed(StandIn.newUser("Mira"))
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == post.id } }
        // tapped at once, before the list lays out anew and may scroll the row away
        var file: View = Ui.find(rowOf(list, post.id), "minutes.txt")!!
        while (!file.hasOnClickListeners()) file = file.parent as View
        file.performClick()

        // Tapping the file first asks for storage permission; the download starts only after the
        // permission result.
        val asked = shadowOf(main).lastRequestedPermission
        val declared = main.packageManager.getPackageInfo(main.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // Every permission requested must be declared in the app's manifest, or a device would
        // refuse it.
        assertTrue(declared.toList().containsAll(asked.requestedPermissions.toList()))
        shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros means every permission is granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // Exactly one download is queued once the permission is granted.
        Screens.waitFor { downloads.requestCount == 1 }
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast names download id 0, the id the test gives the single request it took with
        // getRequest(0).
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        // as a device delivers it: to the receivers registered, with the activity that registered them
        shadowOf(main.application).getReceiversForIntent(done).forEach { it.onReceive(main, done) }
        val open = shadowOf(main.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The downloaded file is opened through the app's own content provider authority, not a
        // raw file path.
        assertEquals("ru.kingdom.provider", open.data!!.authority)
    }

    private fun switchFeed(list: androidx.recyclerview.widget.RecyclerView, type: PublicationsType) {
        // The type switch sits in the header at row 1 and opens a menu whose item titles are the
        // feed types' toString.
        row(list, 1).findViewById<View>(R.id.rlType).performClick()
        choose(type.toString())
    }

    /** A user's swipe up to the end of the list (and a little back first, to swipe anew). */
    private fun scrollToEnd(list: androidx.recyclerview.widget.RecyclerView) {
        // The list is laid out first so that both scrolls work on measured rows.
        layout(list)
        list.scrollBy(0, -300)
        // A distance far beyond the list's height always lands on the last row.
        list.scrollBy(0, 100_000)
    }
}
