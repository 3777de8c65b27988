/*
 * Declares a Boolean test for each link kind, plus getters that pull a Long id or a String key out
 * of a URL. The Check use cases each wrap one of the tests.
 */
package ru.brivavia.deeplinks

import java.io.UnsupportedEncodingException

interface DeeplinkDataSource {
    fun isDudeUrl(url : String) : Boolean
    fun isPrivateMessageUrl(url : String) : Boolean
    fun isNoteUrl(url : String) : Boolean
    fun isGroupUrl(url : String) : Boolean
    fun isFilesUrl(url : String) : Boolean
    fun isFormUrl(url : String) : Boolean
    fun isPostUrl(url : String) : Boolean
    fun isTagsUrl(url : String) : Boolean

    /**
     * Only the dude and group getters declare this checked exception, which matters for Java
     * callers.
     */
    @Throws(UnsupportedEncodingException::class)
    fun getDude(url : String) : String
    fun getPrivateMessage(url : String) : Long
    fun getNote(url : String) : Long
    @Throws(UnsupportedEncodingException::class)
    fun getGroup(url : String) : String
    fun getFile(url : String) : String
    fun getForm(url : String) : Long
    fun getPost(url: String): Long
    fun getTag(url: String): String
}
