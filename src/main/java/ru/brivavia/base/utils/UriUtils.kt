package ru.brivavia.base.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

object UriUtils {

    /**
     * A file path for what the uri points at: the path itself for a file uri; for a content uri
     * the file MediaStore names when it exists and can be read, else a copy of the content in the
     * cache folder (newer Android versions give no readable paths). Null when the content cannot
     * be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> readableDataPath(context, uri) ?: copyToCache(context, uri)
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    private fun readableDataPath(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }?.takeIf {
                File(it).canRead() &&
                    !File(it).canonicalPath.startsWith(File(context.applicationInfo.dataDir).canonicalPath + File.separator)
            }
        } catch (e: Exception) {
            // Providers that do not know the column throw instead of leaving it out.
            null
        }
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        val name = displayName(context, uri) ?: uri.lastPathSegment ?: "shared"
        // A folder of its own for each copy, so two shares of the same name do not overwrite each
        // other.
        val folder = File(context.cacheDir, "shared_content_${System.nanoTime()}").apply { mkdirs() }
        // Only the last path part of the name, so it cannot lead out of the folder.
        val file = File(folder, File(name).name.ifEmpty { "shared" })
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    private fun displayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
