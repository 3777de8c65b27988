/*
 * Describes a file by id, title, extension and size.
 */
package ru.brivavia.files

data class FileInfo(val id: String, val title: String, val extension: String, val size: Long)
