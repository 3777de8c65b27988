/*
 * Checks how AttachmentImageUriExtractor picks an image URL for each Size and how it classes an
 * attachment. A photo uses its image's fields, a video without an image falls back to its preview,
 * and a null attachment yields null. Each case is a plain Attachment built in the test.
 */
package ru.brivavia.publications.images

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.Post

@RunWith(RobolectricTestRunner::class)
class AttachmentImageUriExtractorTest {

    private val extractor = AttachmentImageUriExtractor()

    private fun attachment(image: Post.Image?, videoPreview: Post.Image?) =
        Attachment("f1", "clip.mp4", "mp4", "https://host/f1", 10L, image, videoPreview, null, null)

    @Test
    fun photoSizesComeFromTheImage() {
        // The Post.Image arguments go small, large, extra small, medium, as the assertions below
        // show.
        val photo = attachment(Post.Image("s.jpg", "l.jpg", "xs.jpg", "m.jpg"), null)

        assertEquals("xs.jpg", extractor.extractUri(photo, Size.EXTRA_SMALL))
        assertEquals("s.jpg", extractor.extractUri(photo, Size.SMALL))
        assertEquals("m.jpg", extractor.extractUri(photo, Size.MEDIUM))
        assertEquals("l.jpg", extractor.extractUri(photo, Size.LARGE))
        assertEquals(ContentType.PHOTO, extractor.getContentType(photo))
    }

    @Test
    fun videoFallsBackToItsPreviewAndCountsAsVideo() {
        val video = attachment(null, Post.Image("ps.jpg", "pl.jpg", null, null))

        assertEquals("pl.jpg", extractor.extractUri(video, Size.LARGE))
        assertEquals("ps.jpg", extractor.extractUri(video, Size.SMALL))
        // The preview has no extra small URL, and the result is null rather than another size.
        assertNull(extractor.extractUri(video, Size.EXTRA_SMALL))
        assertEquals(ContentType.VIDEO, extractor.getContentType(video))
        assertNull(extractor.extractUri(null, Size.LARGE))
    }
}
