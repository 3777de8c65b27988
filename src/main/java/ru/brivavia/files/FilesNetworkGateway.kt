/*
 * Declares the network calls the files use cases rely on: paged doc listing, reference categories,
 * custom links, temporary file links, downloads and uploads, as Rx Single or Completable results.
 */
package ru.brivavia.files

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.messenger.message.MessageFiles

interface FilesNetworkGateway {

    /**
     * All three arguments are nullable; GetDocs.Params sets page to null unless a page is given.
     */
    fun getDocs(parentFolderId: Long?, groupId: Long?, page: Int?): Single<Docs>

    fun getMoreDocs(loadMoreUrl: String): Single<Docs>

    fun getReferences(): Single<List<Category>>

    fun getCustomLinks(page: Int): Single<List<Resource>>

    fun getTempLink(fileId: String): Single<String>

    fun downloadFile(sourceUrl: String, filename: String): Completable

    fun uploadFiles(filePaths: MessageFiles, isFromChat: Boolean): Single<List<FileInfo>>
}
