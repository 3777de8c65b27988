/*
 * Holds a file's link, optional token, title, extension and size.
 */
package ru.brivavia.aliases

class FileAlias(val link: String,
                val token: String?,
                val title: String,
                val extension: String,
                val size: Long)
