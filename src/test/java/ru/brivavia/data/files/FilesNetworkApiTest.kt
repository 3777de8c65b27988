/*
 * Uploads two files from the app's cache directory through FilesNetworkApi, then places them in a
 * group: the PDF in a folder and the image in a publication, beside a wiki page. getDocs must list
 * the folder, wiki and file in that order, a folder's own listing holds its file, and a temporary
 * link downloads the file's bytes with no auth token set. The second test builds link categories
 * and 22 custom pages in the store and checks their reference types and paging.
 */
package ru.brivavia.data.files

import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.publications.PublicationsNetworkApi
import ru.brivavia.data.wiki.WikiNetworkApi
import ru.brivavia.files.DocumentType
import ru.brivavia.messenger.message.MessageFiles
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandInSession
import ru.kingdom.standin.CustomPage
import ru.kingdom.standin.Folder
import ru.kingdom.standin.LinkCategory
import ru.kingdom.standin.LinkResource
import ru.kingdom.standin.WikiPage
import java.io.File

@RunWith(BackendTestRunner::class)
class FilesNetworkApiTest {
    private val standIn = StandInSession()
    private val files = FilesNetworkApi(standIn.schedulers, standIn.settings, standIn.app)
    private val store get() = standIn.store

    @Test
    fun uploadsBecomeGroupDocumentsBesideFoldersAndWikiPages() {
        val me = standIn.signIn("Nina")
        val photo = File(standIn.app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The values in the 1000 bytes wrap past 127 when converted with toByte; only
        // byte-for-byte equality with the download matters.
        val plan = File(standIn.app.cacheDir, "plan.pdf").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        // The photo goes in MessageFiles' first list and the PDF in its third; the uploads come
        // back in that order, with sizes taken from the files' lengths.
        val uploaded = files.uploadFiles(MessageFiles(listOf(photo.path), emptyList(), listOf(plan.path)), false).blockingGet()
        assertEquals(listOf("photo.png" to 3L, "plan.pdf" to 1000L), uploaded.map { it.title to it.size })

        val group = store.addGroup("Library", "", "Public", me)
        val folder = Folder(store.newId(), "Plans", group.id, null).apply { fileIds += uploaded[1].id }.also { store.folders[it.id] = it }
        val wiki = WikiPage(store.newId(), "Rules", "<p>Be <b>quiet</b></p>", group.id, null).also { store.wikis[it.id] = it }
        // Attaching the photo to a publication in the group is what makes it the group's FILE
        // document; the PDF appears only inside the folder.
        PublicationsNetworkApi(standIn.schedulers).createPublication(group.id, "Look", listOf(uploaded[0].id)).blockingGet()

        val docs = files.getDocs(null, group.id, null).blockingGet().docs
        assertEquals(listOf(DocumentType.FOLDER, DocumentType.WIKI, DocumentType.FILE), docs.map { it.documentType })
        // bodyShortText is the wiki body with its tags removed.
        assertEquals("Be quiet", docs[1].wiki!!.bodyShortText)
        assertEquals("png", docs[2].file!!.type)
        assertEquals(listOf("plan.pdf"), files.getDocs(docs[0].folder!!.folderId, null, null).blockingGet().docs.map { it.file!!.name })
        assertEquals("<p>Be <b>quiet</b></p>", WikiNetworkApi(standIn.schedulers).loadWiki(wiki.id).blockingGet().bodyHtml)

        val link = files.getTempLink(uploaded[1].id).blockingGet()
        // The link is fetched after the token is cleared, so the download must succeed without
        // authorization.
        standIn.settings.authToken = null
        RestApi.returnCurrentClient().newCall(Request.Builder().url(link).build()).execute().use {
            assertArrayEquals(plan.readBytes(), it.body!!.bytes())
        }
        assertEquals(folder.id, docs[0].folder!!.folderId)
    }

    @Test
    fun referencesAndCustomPagesComeFromWhatTheStoreHolds() {
        standIn.signIn("Roman")
        val wiki = WikiPage(store.newId(), "Holidays", "<p>May</p>", null, null).also { store.wikis[it.id] = it }
        store.linkCategories += LinkCategory(store.newId(), "HR").apply {
            resources += LinkResource(store.newId(), "Wiki", "Holidays", null, wiki.id)
            resources += LinkResource(store.newId(), "URL", "Payslips", "https://pay.example/", grantType = "code", code = "7")
        }
        // %02d names the pages "Page 00" through "Page 21".
        repeat(22) { store.customPages += CustomPage(store.newId(), "Page %02d".format(it), "https://pages.example/$it") }

        val hr = files.getReferences().blockingGet().single { it.title == "HR" }
        // The URL resource has a null resourceId even though it has a URL; only the wiki resource
        // carries an id.
        assertEquals(listOf(DocumentType.WIKI to wiki.id, DocumentType.URL to null), hr.resources.map { it.type to it.resourceId })
        // Pages hold 20 items: page 1 has 20, and page 2 has the remaining 2, starting at "Page
        // 20".
        assertEquals(listOf(20, 2), listOf(1, 2).map { files.getCustomLinks(it).blockingGet().size })
        assertEquals("Page 20", files.getCustomLinks(2).blockingGet().first().title)
    }
}
