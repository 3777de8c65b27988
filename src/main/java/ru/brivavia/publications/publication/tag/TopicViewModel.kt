package ru.brivavia.publications.publication.tag

/**
 * A topic as the picker shows it: the title to read and the label that is put into the text.
 */
class TopicViewModel(val title: String, val label: String)
