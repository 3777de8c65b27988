/*
 * Describes one entry in a docs listing by its document type, with nullable folder, file
 * attachment and wiki parts.
 */
package ru.brivavia.files

import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment

data class Doc(
    val documentType: DocumentType,
    val folder: DocFolder?,
    val file: Attachment?,
    val wiki: AttachedWikiesShort?
)
