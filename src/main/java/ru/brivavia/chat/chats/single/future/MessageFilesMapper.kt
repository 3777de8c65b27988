package ru.brivavia.chat.chats.single.future

import android.webkit.MimeTypeMap
import ru.brivavia.messenger.message.MessageFiles
import java.util.Locale

/**
 * Sorts local paths by the MIME type of their extension into images, videos and other documents,
 * keeping their order within each kind.
 */
fun List<String>.toMessageFiles(): MessageFiles {
    val types = map { path ->
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
        path to (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "")
    }
    return MessageFiles(
        images = types.filter { it.second.startsWith("image/") }.map { it.first },
        videos = types.filter { it.second.startsWith("video/") }.map { it.first },
        documents = types.filter { !it.second.startsWith("image/") && !it.second.startsWith("video/") }.map { it.first }
    )
}
