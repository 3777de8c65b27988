// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of FilesService (src/main/java/ru/brivavia/data/network/services/
// FilesService.kt): uploads, downloads, temporary links, group documents (folders, files attached to
// the group's publications, wiki pages), favourite links and custom pages.
package ru.kingdom.standin

import java.time.Duration

const val DOCS_PAGE = 20
val TEMP_LINK_LIFE: Duration = Duration.ofMinutes(10)

/** A new temporary link to the stored file [id], which needs no token until it expires. */
fun BackendStandIn.tempLink(id: String): String {
    val token = store.randomHex(16)
    store.tempLinks[token] = TempLink(id, System.currentTimeMillis() + TEMP_LINK_LIFE.toMillis())
    return "${baseUrl}api/v2/templink/file/$token"
}

fun Routes.fileEndpoints(server: BackendStandIn) {
    val store = server.store

    fun Call.upload(): Any {
        val part = file("file") ?: refuse("missing_field", "file is required")
        val f = store.addFile(part.fileName ?: "file", part.contentType, part.bytes, user())
        return ok("file_info" to mapOf("id" to f.id, "title" to f.name, "extension" to f.extension, "size" to f.bytes.size.toLong()))
    }
    post("api/v2/files/upload_file") { it.upload() }
    post("api/v3/videos/upload") { it.upload() }

    fun bytes(f: StoredFile) = Reply(200, f.bytes, f.contentType ?: "application/octet-stream")
    get("api/v2/files/download/{id}") { call ->
        call.user()
        bytes(store.files[call.pathParam("id")] ?: throw HttpError(404, "file_not_found", "No such file"))
    }
    get("api/v2/templink/getlink") { call ->
        call.user()
        val id = call.required("file_id")
        if (!store.files.containsKey(id)) refuse("file_not_found", "No file $id")
        ok("url" to server.tempLink(id))
    }
    // The temporary link itself: no token needed until it expires.
    get("api/v2/templink/file/{token}") { call ->
        val link = store.tempLinks[call.pathParam("token")]?.takeIf { it.expires > System.currentTimeMillis() }
        bytes(link?.let { store.files[it.fileId] } ?: throw HttpError(404, "link_expired", "No such link"))
    }

    // A folder's documents, or a group's: its top folders, its wiki pages and the files of its publications.
    get("api/v3/files/all_docs") { call ->
        val me = call.user().id
        val folderId = call.query("parent_folder_id")?.toLongOrNull()
        val groupId = call.query("group_id")?.toLongOrNull()
        val folder = folderId?.let { store.folders[it] ?: refuse("folder_not_found", "No folder $it") }
        val group = (folder?.groupId ?: groupId)?.let { store.groups[it] ?: refuse("group_not_found", "No group $it") }
        if (!store.mayRead(group, me)) refuse("access_denied", "Join the group to see its documents")
        val folders = store.folders.values.filter { it.parentId == folderId && (folder != null || it.groupId == group?.id) }.sortedBy { it.title }
        val wikis = store.wikis.values.filter { it.folderId == folderId && (folder != null || it.groupId == group?.id) }.sortedBy { it.name }
        val files = folder?.fileIds ?: store.posts.values.filter { group != null && it.groupId == group.id }.sortedByDescending { it.id }.flatMap { it.fileIds }
        val docs = folders.map { mapOf("document_type" to "Folder", "folder" to mapOf("title" to it.title, "folder_id" to it.id), "file" to null, "wiki" to null) } +
            wikis.map { mapOf("document_type" to "Wiki", "folder" to null, "file" to null, "wiki" to server.wikiShortJson(it)) } +
            files.mapNotNull { store.files[it] }.map { mapOf("document_type" to "File", "folder" to null, "file" to server.fileJson(it), "wiki" to null) }
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val where = folderId?.let { "parent_folder_id=$it" } ?: "group_id=${group?.id ?: ""}"
        ok("parent_folder_id" to folder?.parentId?.toString(), "docs" to docs.drop((page - 1) * DOCS_PAGE).take(DOCS_PAGE),
            "load_more_url" to if (docs.size > page * DOCS_PAGE) "${server.baseUrl}api/v3/files/all_docs?$where&page=${page + 1}" else null)
    }

    get("api/v2/MobileIntranet/FavoritesJson") { call ->
        call.user()
        ok("links" to store.linkCategories.map { c ->
            mapOf("category_id" to c.id, "category_title" to c.title, "resources" to c.resources.map {
                mapOf("id" to it.id, "resource_id" to it.resourceId, "type" to it.type, "title" to it.title, "url" to it.url,
                    "grant_type" to it.grantType, "client_secret" to it.clientSecret, "code" to it.code)
            })
        })
    }
    get("api/v2/MobileIntranet/custom_pages") { call ->
        call.user()
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.query("page_size")?.toIntOrNull() ?: DOCS_PAGE).coerceIn(1, 100)
        val all = store.customPages.sortedBy { it.title }
        ok("data" to mapOf("pages" to all.drop((page - 1) * size).take(size).map { mapOf("id" to it.id, "title" to it.title, "url" to it.url) },
            "load_more_url" to if (all.size > page * size) "${server.baseUrl}api/v2/MobileIntranet/custom_pages?page=${page + 1}&page_size=$size" else null))
    }
}
