/*
 * Helpers for attachments: MIME type lookup from a URL or path extension, the name and size of a
 * local file, and opening a finished DownloadManager download in another app. The id-based open
 * reads the download's status, local URI and media type, then hands them to the URI-based open,
 * which builds the view intent.
 */
package ru.brivavia.utils

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import org.jetbrains.anko.toast
import ru.kingdom.R

object FileHandlingUtils {

    fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            // Stays null when the extension has no known mapping.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    fun getMimeTypeFromLocal(path: String): String {
        // Lowercased because MimeTypeMap lookups are case sensitive, so JPG maps like jpg; an
        // unmapped extension yields "unknown".
        val extension = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.ROOT)
        val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: "unknown" } ?: "*/*"
        return mimeType
    }

    fun getName(path: String): String {
        val file = File(path)
        return file.name
    }

    fun getSize(url: String): Long {
        val file = File(url)
        // File.length gives 0 for a path that does not exist.
        return file.length()
    }

    fun openDownloadedAttachment(context: Context, downloadId: Long) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        if (cursor.moveToFirst()) {
            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            val downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
            // Only a successful download with a local URI is opened; otherwise nothing happens,
            // and the cursor is closed either way.
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType)
            }
        }
        cursor.close()
    }

    fun openDownloadedAttachment(
        context: Context,
        attachmentUri: Uri,
        attachmentMimeType: String
    ) {
        var attachmentUri = attachmentUri
        // File URIs are rewritten as content URIs from the app's FileProvider, whose authority
        // must be the package name plus .provider, since passing a file URI to another app fails
        // on newer Android.
        if (ContentResolver.SCHEME_FILE == attachmentUri.getScheme()) {
            val file = File(attachmentUri.getPath())
            attachmentUri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        }
        val openAttachmentIntent = Intent(Intent.ACTION_VIEW)
        openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType)
        openAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        openAttachmentIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            context.startActivity(openAttachmentIntent)
        } catch (e: ActivityNotFoundException) {
            context.toast(context.getString(R.string.publication_unable_to_open_file))
        }
    }
}
