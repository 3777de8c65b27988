/*
 * Sorts incoming deep-link URLs by plain substring checks and pulls an identifier out of each kind
 * by splitting on its path segment. The is*Url checks only test whether a segment name occurs
 * anywhere in the URL, so one URL can pass several of them. The get* extractors take the text
 * after the segment, cut off any query, and then either URL-decode it twice or parse it as a Long.
 * Each extractor assumes its segment is present and throws from the split index or from toLong
 * otherwise.
 */
package ru.brivavia.data.deeplink

import java.net.URLDecoder

import ru.brivavia.data.RxSchedulers
import ru.brivavia.deeplinks.DeeplinkDataSource

class DeeplinkRepository constructor(
        private val rxSchedulers: RxSchedulers
) : DeeplinkDataSource {

    companion object {
        const val NOTE_PART = "Note"
        const val DUDE_PART = "People"
        const val POST_PART = "UserItems"
        const val FILE_PART = "Files"
        const val PRIVATE_MESSAGES = "PrivateMessages"
        const val PRIVATE_MESSAGES_CHAIN_ID = "chainId"
        const val TAGS_PART = "Tags"
        const val GROUP_PART = "Groups"
        const val FORM_PART = "CustomForm"
    }

    override fun isPrivateMessageUrl(url: String): Boolean = url.contains(PRIVATE_MESSAGES)

    override fun isPostUrl(url: String): Boolean = url.contains(POST_PART)

    override fun isFilesUrl(url: String): Boolean = url.contains(FILE_PART)

    override fun isGroupUrl(url: String): Boolean = url.contains(GROUP_PART)

    override fun isTagsUrl(url: String): Boolean = url.contains(TAGS_PART)

    override fun isDudeUrl(url: String): Boolean = url.contains(DUDE_PART)

    override fun isFormUrl(url: String): Boolean = url.contains(FORM_PART)

    override fun isNoteUrl(url: String): Boolean = url.contains(NOTE_PART)

    override fun getTag(url: String): String {
        // Takes the text between the first "Tags/" and any later one, with no query stripping or
        // decoding, so ".../Tags/news" yields "news"; a URL without "Tags/" throws
        // IndexOutOfBoundsException.
        return url.split("$TAGS_PART/")[1]
    }

    override fun getFile(url: String): String {
        // Everything after "?fileId=" is returned, including any further parameters, so
        // "?fileId=42&x=1" yields "42&x=1".
        return url.split("?fileId=")[1]
    }

    override fun getGroup(url: String): String {
        // The query is cut only when a "?" is present; "Groups/a%2520b?x=1" gives "a%2520b", which
        // decodes once to "a%20b" and then to "a b".
        val group: String = if (url.contains("?")) {
            url.split("$GROUP_PART/")[1].split("?")[0]
        } else {
            url.split("$GROUP_PART/")[1]
        }
        return decodedUrl(decodedUrl(group))
    }

    override fun getForm(url: String): Long {
        val group: String = if (url.contains("?")) {
            url.split("$FORM_PART/")[1].split("?")[0]
        } else {
            url.split("$FORM_PART/")[1]
        }

        // Throws NumberFormatException for a non-numeric or empty id.
        return group.toLong()
    }

    override fun getDude(url: String): String {
        val dude: String = if (url.contains("?")) {
            url.split("$DUDE_PART/")[1].split("?")[0]
        } else {
            url.split("$DUDE_PART/")[1]
        }

        return decodedUrl(decodedUrl(dude))
    }

    override fun getNote(url: String): Long {
        val note: String = if (url.contains("?")) {
            url.split("$NOTE_PART/")[1].split("?")[0]
        } else {
            url.split("$NOTE_PART/")[1]
        }

        return note.toLong()
    }

    override fun getPost(url: String): Long {
        val post: String = if (url.contains("?")) {
            // Post ids must follow "UserItems/Details/", so a bare "UserItems/5" fails the split
            // even though isPostUrl accepts it.
            url.split("$POST_PART/Details/")[1].split("?")[0]
        } else {
            url.split("$POST_PART/Details/")[1]
        }

        return post.toLong()
    }

    override fun getPrivateMessage(url: String): Long {
        // Query parameters after "PrivateMessages?" are scanned for the chainId=<id> pair
        val params = url.split("$PRIVATE_MESSAGES?")[1].split("&")
        // Any parameter whose text contains "chainId" matches: "PrivateMessages?page=2&chainId=17"
        // splits into "page=2" and "chainId=17" and returns 17.
        for (param in params) {
            if (param.contains(PRIVATE_MESSAGES_CHAIN_ID)) {
                return param.split("=")[1].toLong()
            }
        }

        // -1 means no chainId parameter was found.
        return -1
    }

    private fun decodedUrl(thing: String): String {
        // Decodes percent escapes as UTF-8 and turns '+' into a space.
        return URLDecoder.decode(thing, "UTF-8")
    }
}
