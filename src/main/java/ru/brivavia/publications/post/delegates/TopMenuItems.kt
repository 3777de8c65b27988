/*
 * Defines the fixed top-menu entries and the two lists they appear in. Each entry pairs a
 * TopMenuEnum value with an icon, a label, a starting active flag and an accent colour. Only POST
 * starts active. NO_ANNOUNCEMENT is ALL without ANNOUNCEMENT.
 */
package ru.brivavia.publications.post.delegates

import ru.kingdom.R

object TopMenuItems {

    val POST = TopMenuItem(TopMenuEnum.POST, R.drawable.ic_edit_filled, "Запись", true, R.color.post_new)
    val AWARD = TopMenuItem(TopMenuEnum.AWARD, R.drawable.ic_award_filled, "Значок", false, R.color.post_award)
    val ANNOUNCEMENT = TopMenuItem(TopMenuEnum.ANNOUNCEMENT, R.drawable.ic_announcement_filled, "Новость", false, R.color.post_announcement)
    val IDEA = TopMenuItem(TopMenuEnum.IDEA, R.drawable.ic_idea_filled, "Идея", false, R.color.post_idea)
    val EVENT = TopMenuItem(TopMenuEnum.EVENT, R.drawable.ic_event_filled, "Событие", false, R.color.post_event)
    val SURVEY = TopMenuItem(TopMenuEnum.SURVEY, R.drawable.ic_survey_filled, "Опрос", false, R.color.post_survey)

    /**
     * Holds the same instances as ALL, in the same relative order, with ANNOUNCEMENT removed.
     */
    val NO_ANNOUNCEMENT = listOf(POST, EVENT, IDEA, SURVEY, AWARD)
    val ALL = listOf(POST, ANNOUNCEMENT, EVENT, IDEA, SURVEY, AWARD)

}
