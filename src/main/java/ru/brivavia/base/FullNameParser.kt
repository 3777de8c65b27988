package ru.brivavia.base

object FullNameParser {
    /**
     * Returns everything after the first space, e.g. "X Y Z" gives "Y Z". With no space, the whole
     * string is returned.
     */
    fun parseLastName(fullName: String): String {
        val firstIndex = fullName.indexOf(' ')
        return if (firstIndex >= 0) fullName.substring(firstIndex + 1) else fullName
    }

    /**
     * Returns the text before the first space, e.g. "X Y Z" gives "X". With no space, the whole
     * string is returned.
     */
    fun parseFirstName(fullName: String): String {
        val firstIndex = fullName.indexOf(' ')
        return if (firstIndex >= 0) fullName.substring(0, firstIndex) else fullName
    }
}
