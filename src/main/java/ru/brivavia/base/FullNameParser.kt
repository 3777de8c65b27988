package ru.brivavia.base

object FullNameParser {
    /**
     * Returns everything from the first space on, the space included, e.g. "X Y Z" gives " Y Z".
     * With no space, the whole string is returned.
     */
    fun parseLastName(fullName: String): String {
        val firstIndex = fullName.indexOf(' ')
        return if (firstIndex >= 0) fullName.substring(firstIndex) else fullName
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
