/*
 * Uses a local Uri's path as the image location for every size, and decides photo or video from
 * its file extension.
 */
package ru.brivavia.publications.images

import android.net.Uri

import ru.brivavia.publications.AttachmentRouter

class UriImageUriExtractor : ImageUriExtractor<Uri> {
    override fun extractUri(from: Uri?, size: Size): String? {
        return from?.path
    }

    override fun getContentType(from: Uri?): ContentType {
        // The extension is the text after the last dot; for example, /a/clip.mp4 gives mp4. A null
        // Uri or path counts as a photo.
        val extension = from?.path?.split(".")?.last() ?: return ContentType.PHOTO
        return if (AttachmentRouter.isVideoType(extension)) ContentType.VIDEO else ContentType.PHOTO
    }
}
