/*
 * Holds a folder's title and id; as a plain class it compares by identity, not by value.
 */
package ru.brivavia.files

class DocFolder(val title: String, val folderId: Long)
