package ru.brivavia.publications.images

/**
 * Gives the URI of one size of an attached image or video preview, and tells the two apart.
 */
interface ImageUriExtractor<T> {

    fun extractUri(from: T?, size: Size): String?

    fun getContentType(from: T?): ContentType
}
