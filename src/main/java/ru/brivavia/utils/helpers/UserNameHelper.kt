package ru.brivavia.utils.helpers

object UserNameHelper {

    /**
     * The upper-cased first letters of the first two words, e.g. "Иван Петров" gives "ИП" and
     * "Иван" gives "И". Characters that are not letters or digits ("(", "-") are skipped; a name
     * with none gives an empty string.
     */
    fun getInitials(name: String): String {
        return name.split(' ', '\t', '\n')
                .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
                .take(2)
                .joinToString("")
                .uppercase()
    }
}
