package ru.brivavia.publications.images

/**
 * The image sizes the server makes, smallest first.
 */
enum class Size {
    EXTRA_SMALL,
    SMALL,
    MEDIUM,
    LARGE
}
