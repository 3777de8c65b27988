package ru.brivavia.publications.post.delegates

/**
 * The kinds of publication the editor's top menu switches between.
 */
enum class TopMenuEnum {
    POST,
    AWARD,
    ANNOUNCEMENT,
    IDEA,
    EVENT,
    SURVEY
}
