/*
 * Groups a list of resources under an id and a title that may be null.
 */
package ru.brivavia.files

data class Category(val id: Long, val title: String?, val resources: List<Resource>)
