/*
 * Maps the document, reference and upload endpoints of FilesService onto FilesNetworkGateway, and
 * the extension functions below the class turn each response into a domain model. Document paging
 * works through the loadMoreUrl that each Docs result carries into the next getMoreDocs call.
 * Uploads run one file after another and collect their FileInfo results in the same order, so one
 * failed upload fails the whole batch.
 */
package ru.brivavia.data.files

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.FilesService
import ru.brivavia.data.publications.toModel
import ru.brivavia.files.Category
import ru.brivavia.files.Doc
import ru.brivavia.files.DocFolder
import ru.brivavia.files.Docs
import ru.brivavia.files.DocumentType
import ru.brivavia.files.FileInfo
import ru.brivavia.files.FilesNetworkGateway
import ru.brivavia.files.Resource
import ru.brivavia.messenger.message.MessageFiles
import ru.brivavia.network.response.files.CategoryResponse
import ru.brivavia.network.response.files.CustomPageResponse
import ru.brivavia.network.response.files.DocFolderResponse
import ru.brivavia.network.response.files.DocResponse
import ru.brivavia.network.response.files.DocsResponse
import ru.brivavia.network.response.files.FileResponse
import ru.brivavia.network.response.files.ResourceResponse
import ru.brivavia.network.response.files.TempLinkResponse
import java.io.File

/**
 * Every call wraps a service request in RestApi.prepareRequest and subscribes on the io scheduler.
 * Downloads go to the system DownloadManager, which DownloadCompleteReceiver listens to.
 */
class FilesNetworkApi(
    private val rxSchedulers: RxSchedulers,
    private val networkSettings: NetworkSettings,
    private val context: Context
) : FilesNetworkGateway {

    /**
     * Created once per instance, and every method below sends its requests through this one
     * service object.
     */
    private val filesService = RestApi.createService(FilesService::class.java)

    override fun getDocs(parentFolderId: Long?, groupId: Long?, page: Int?): Single<Docs> {
        return RestApi.prepareRequest(filesService.getDocs(parentFolderId, groupId, page))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * loadMoreUrl comes from the Docs returned by getDocs or by an earlier getMoreDocs, so paging
     * continues from where the previous page ended.
     */
    override fun getMoreDocs(loadMoreUrl: String): Single<Docs> {
        return RestApi.prepareRequest(filesService.getMoreDocs(loadMoreUrl))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getReferences(): Single<List<Category>> {
        return RestApi.prepareRequest(filesService.getReferences())
            .map { response -> response.categories.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getCustomLinks(page: Int): Single<List<Resource>> {
        // The caller chooses the page, but each request asks for a fixed PAGE_SIZE of 20 items.
        return RestApi.prepareRequest(filesService.getCustomLinks(page, PAGE_SIZE))
            .map { response -> response.data.pages.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getTempLink(fileId: String): Single<String> {
        return RestApi.prepareRequest(filesService.getTempLink(fileId))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * Completes once the download is queued; the file itself arrives later, with the system's
     * notification. The request carries the same OAuth header as the API calls.
     */
    override fun downloadFile(sourceUrl: String, filename: String): Completable {
        // fromAction builds and queues the request only on subscription, so nothing is queued if
        // the Completable is never subscribed.
        return Completable.fromAction {
            val request = DownloadManager.Request(Uri.parse(sourceUrl))
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            // With no stored token, the download is queued without an Authorization header.
            networkSettings.authToken?.let { request.addRequestHeader("Authorization", "OAuth $it") }
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id returned by enqueue is dropped, so this class cannot later query or cancel
            // the download.
            downloadManager.enqueue(request)
        }.subscribeOn(rxSchedulers.io)
    }

    /**
     * One multipart call per file, in order. Videos sent from a chat go to the video endpoint,
     * everything else to upload_file.
     */
    override fun uploadFiles(filePaths: MessageFiles, isFromChat: Boolean): Single<List<FileInfo>> {
        // Images and documents are tagged false, so they always go to upload_file, while videos
        // take the isFromChat flag. For example, two images, one document and one chat video give
        // four calls in that order, and only the last one goes to the video endpoint.
        val uploads = (filePaths.images + filePaths.documents).map { it to false } +
                filePaths.videos.map { it to isFromChat }
        // concatMapSingle starts each upload only after the previous one finishes and keeps their
        // order. An empty MessageFiles gives an empty list, and the first error ends the chain
        // before the remaining files are sent.
        return Observable.fromIterable(uploads)
            .concatMapSingle { (path, isChatVideo) -> uploadFile(path, isChatVideo) }
            .toList()
            .map { it as List<FileInfo> }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * Has no scheduler of its own, so it runs on the io thread that uploadFiles subscribes on.
     */
    private fun uploadFile(path: String, isChatVideo: Boolean): Single<FileInfo> {
        val file = File(path)
        val body = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val request = if (isChatVideo) filesService.uploadChatVideo(part) else filesService.uploadFile(part)
        // singleOrError turns a response stream with no item, or with more than one, into an
        // error, so each upload yields exactly one FileInfo.
        return RestApi.prepareRequest(request.singleOrError())
            .map { it.fileInfo.toModel() }
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}

fun FileResponse.FileInfoResponse.toModel() = FileInfo(id, title, extension, size)

fun DocsResponse.toModel() = Docs(parentFolderId, docs.map { it.toModel() }, loadMoreUrl)

/**
 * If DocumentType.parse returns null, !! throws, and inside the map in getDocs that fails the
 * whole page instead of skipping one document.
 */
fun DocResponse.toModel() = Doc(DocumentType.parse(documentType)!!, folder?.toModel(),
        file?.toModel(), wiki?.toModel())

fun DocFolderResponse.toModel() = DocFolder(title, folderId)

fun TempLinkResponse.toModel() = url

fun CategoryResponse.toModel() = Category(id, title, resources.map { it.toModel() })

/**
 * A custom page always opens as a web page, so it becomes a URL resource.
 */
fun CustomPageResponse.toModel() = Resource(id, null, DocumentType.URL, title, url, null, null, null)

/**
 * The type is taken from the response here, so a value that parse returns null for throws and
 * fails the whole getReferences result.
 */
fun ResourceResponse.toModel() = Resource(id, resourceId, DocumentType.parse(type)!!, title, url,
        grantType, clientSecret, code)
