/*
 * Lists the kinds of doc entries, each tied to a fixed string.
 */
package ru.brivavia.files

enum class DocumentType(private val string: String) {
    FOLDER("Folder"),
    FILE("File"),
    WIKI("Wiki"),
    CUSTOM_FORM("CustomForm"),
    URL("URL");

    companion object {
        /**
         * Finds the entry by exact, case-sensitive string match; for example "folder" gives null,
         * as does any unknown string.
         */
        fun parse(value: String) =
            DocumentType.values().firstOrNull { it.string == value }
    }
}
