/*
 * Pages a group's or folder's document list into the view and routes taps on its items. loadDocs
 * fetches the first page by group and folder id. It then follows the loadMoreUrl returned with
 * each page until a page comes back without one, and after that further calls only hand the view
 * an empty list. Results are observed on the UI scheduler, and every subscription is added to the
 * inherited subscriptions container.
 */
package ru.brivavia.group.docs

import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.files.Doc
import ru.brivavia.files.Docs
import ru.brivavia.files.DocumentType
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.GetDocs
import ru.brivavia.group.GetLoadedDocsInFullscreen
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.rx.UiThread

class GroupDocsPresenter(
    private val view: View,
    private val getLoadedDocsInFullscreen: GetLoadedDocsInFullscreen,
    private val getGroupDocs: GetDocs,
    @UiThread private val uiScheduler: Scheduler,
    private val downloadFile: DownloadFile,
    private val groupId: Long?,
    private val folderId: Long?
) : SubscriptionsPresenter() {
    internal var isNoMoreData = false
    internal var loadMoreUrl: String? = null

    interface View {

        fun showMoreDocs(docs: List<Doc>)

        fun openFolder(folderId: Long, title: String)

        fun openWiki(wiki: AttachedWikiesShort)

        fun openDocsFullscreen(openedImage: Attachment)

        fun downloadFile(file: Attachment)

        fun showError(message: String?)

        fun showLoadingDialog()

        fun dismissLoadingDialog()

        fun onFileFromBitmapCreated(file: File)

    }

    override fun start() {
        loadDocs()
    }

    /**
     * Both paging fields are reset before loading, so the next request is for the first page
     * rather than a continuation.
     */
    internal fun reloadDocs() {
        isNoMoreData = false
        loadMoreUrl = null
        loadDocs()
    }

    internal fun loadDocs() {
        // After the last page, the view still gets a response, as an empty list.
        if (isNoMoreData) {
            view.showMoreDocs(emptyList<Doc>())
            return
        }
        subscriptions.add(
            getGroupDocs()
                .observeOn(uiScheduler)
                .subscribe({ docs ->
                    loadMoreUrl = docs.loadMoreUrl
                    // A page without a continuation URL is the last one. For example, if page 1
                    // carries a URL and page 2 carries null, the flag is set after page 2.
                    if (loadMoreUrl == null) {
                        isNoMoreData = true
                    }
                    view.showMoreDocs(docs = docs.docs)
                }, this::processError)
        )

    }

    /**
     * With a stored continuation URL, the next page is requested by that URL alone. Otherwise the
     * group and folder ids, either of which may be null, select the first page.
     */
    private fun getGroupDocs(): Single<Docs> =
        loadMoreUrl?.let { loadMore ->
            getGroupDocs.execute(params = GetDocs.ParamsForLoadMore(loadMoreUrl = loadMore))
        } ?: getGroupDocs.execute(
            params = GetDocs.Params(
                groupId = groupId,
                parentFolderId = folderId
            )
        )


    internal fun onDocClick(doc: Doc) {
        when (doc.documentType) {
            DocumentType.FOLDER -> {
                // Each branch requires the field matching the document type to be non-null, or it
                // throws a NullPointerException.
                val folder = doc.folder!!
                view.openFolder(folderId = folder.folderId, title = folder.title)
            }
            DocumentType.WIKI -> view.openWiki(doc.wiki!!)
            DocumentType.FILE -> {
                val file = doc.file!!
                // Files with an image open in the fullscreen viewer and all other files go to the
                // view for download. Document types not listed here are ignored.
                if (file.image != null) {
                    view.openDocsFullscreen(openedImage = file)
                } else {
                    view.downloadFile(file = file)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Success needs no UI update; only errors reach the view.
     */
    internal fun downloadFile(sourceUrl: String, filename: String) {
        subscriptions.add(downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
            .observeOn(uiScheduler)
            .subscribe({ }, this::processError))
    }

    /**
     * Docs already loaded in fullscreen are appended to the list, minus the ones the adapter
     * already shows. Errors from this chain are swallowed.
     */
    fun getLoadedDocsInFullscreen(adapterItems: List<Doc>) {
        subscriptions.add(getLoadedDocsInFullscreen.execute(null)
            .observeOn(uiScheduler)
            .map {
                // A doc counts as shown when its file id, wiki id and folder id all match one
                // adapter item, with null matching null. For example, two files with id 5 and no
                // wiki or folder are treated as the same doc.
                return@map it.filter { doc ->
                    adapterItems.none { item -> item.file?.id == doc.file?.id && item.wiki?.id == doc.wiki?.id && item.folder?.folderId == doc.folder?.folderId }
                }
            }
            .subscribe({ docs ->
                docs?.let { view.showMoreDocs(docs) }
            }, {}))
    }

    /**
     * The message may be null and is passed on as it is.
     */
    private fun processError(error: Throwable) = view.showError(error.message)

}
