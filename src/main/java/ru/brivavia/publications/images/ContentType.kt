/*
 * Attachment kinds; VIDEO makes the multi-image delegates show the play overlay.
 */
package ru.brivavia.publications.images

enum class ContentType {
    PHOTO,
    VIDEO
}
