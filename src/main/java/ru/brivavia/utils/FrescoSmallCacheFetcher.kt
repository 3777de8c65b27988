/*
 * Builds a Fresco image request that uses the small image disk cache; a null URL yields a request
 * for Uri.EMPTY instead of failing.
 */
package ru.brivavia.utils

import android.net.Uri
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class FrescoSmallCacheFetcher {

    fun requestFromUrl(imageUrl: String?): ImageRequest {
        val uri = imageUrl?.let { Uri.parse(imageUrl) }
        return ImageRequestBuilder
                .newBuilderWithSource(uri ?: Uri.EMPTY)
                .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                .build()
    }
}
