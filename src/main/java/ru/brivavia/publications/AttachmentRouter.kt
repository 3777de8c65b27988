/*
 * Routes an attachment either to an in-app media player or to a fallback supplied by the caller.
 * It also offers static helpers that sort file extensions into the type lists kept on Attachment.
 * process decides by isVideoOrAudio. The classifiers lowercase their input with the default locale
 * before a membership check, and getVideoIndices applies isVideoType to the text after the last
 * dot of each Uri.
 */
package ru.brivavia.publications

import android.content.Context
import android.net.Uri

import java.util.ArrayList
import java.util.Locale

import ru.brivavia.publications.media.MediaPlayerActivity

import timber.log.Timber

/**
 * fallback receives every attachment that is not video or audio.
 */
class AttachmentRouter(private val fallback: (Context, Attachment) -> Unit) {

    fun process(context: Context, attachment: Attachment) {
        Timber.i("Attachment: ${attachment.id}")
        // Inside with, id, providerType and authToken are read from the attachment.
        with(attachment) {
            if (attachment.isVideoOrAudio()) {
                // A video or audio attachment with a null url is dropped: no player starts and
                // fallback is not called.
                attachment.url?.let {
                    Timber.i("Loading attachment: ${attachment.id}")
                    context.startActivity(
                        MediaPlayerActivity.show(
                            context,
                            id,
                            it,
                            providerType,
                            authToken
                        )
                    )
                }
            } else {
                fallback(context, attachment)
            }
        }
    }

    companion object {

        fun getVideoIndices(list: List<Uri>): ArrayList<Int> {
            val indicies = arrayListOf<Int>()
            list.indices.forEach {
                // The last dot-separated piece is taken as the extension, so "file.tar.MP4" yields
                // "MP4", which isVideoType lowercases before the lookup; a Uri string with no dot
                // yields the whole string.
                val lastPostItem = list[it].toString().split(".")
                val extension = lastPostItem[lastPostItem.size - 1]
                if (isVideoType(extension)) {
                    indicies.add(it)
                }
            }

            return indicies
        }

        fun isVideoType(type: String): Boolean {
            return Attachment.VIDEO.contains(type.toLowerCase(Locale.getDefault()))
        }

        fun isTableType(type: String): Boolean {
            return Attachment.TABLES.contains(type.toLowerCase(Locale.getDefault()))
        }

        fun isWordType(type: String): Boolean {
            return Attachment.WORD.contains(type.toLowerCase(Locale.getDefault()))
        }

        fun isPDFType(type: String): Boolean {
            return Attachment.PDF.contains(type.toLowerCase(Locale.getDefault()))
        }

        fun isImageType(type: String): Boolean {
            return Attachment.IMAGE.contains(type.toLowerCase(Locale.getDefault()))
        }

        fun isArchivesType(type: String): Boolean {
            return Attachment.ARCHIVES.contains(type.toLowerCase(Locale.getDefault()))
        }

        fun isMusicType(type: String): Boolean {
            return Attachment.MUSIC.contains(type.toLowerCase(Locale.getDefault()))
        }
    }
}
