/*
 * Picks the URL of an attachment's image for the requested size. When the image or that size is
 * missing, it falls back to the same size of the video preview. A null attachment gives null.
 */
package ru.brivavia.publications.images

import ru.brivavia.publications.Attachment

class AttachmentImageUriExtractor : ImageUriExtractor<Attachment> {
    override fun extractUri(from: Attachment?, size: Size): String? {
        return when (size) {
            Size.EXTRA_SMALL -> {
                from?.image?.urlUltrasmall ?: from?.videoPreview?.urlUltrasmall
            }
            Size.SMALL -> {
                from?.image?.urlSmall ?: from?.videoPreview?.urlSmall
            }
            Size.MEDIUM -> {
                from?.image?.urlMedium ?: from?.videoPreview?.urlMedium
            }
            Size.LARGE -> {
                from?.image?.urlLarge ?: from?.videoPreview?.urlLarge
            }
        }
    }

    override fun getContentType(from: Attachment?): ContentType {
        // Counts as video only when the preview has a large URL. An attachment whose preview has
        // only smaller sizes is reported as a photo.
        return if (from?.videoPreview?.urlLarge == null) ContentType.PHOTO else ContentType.VIDEO
    }
}
