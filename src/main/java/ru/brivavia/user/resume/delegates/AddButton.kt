package ru.brivavia.user.resume.delegates

/**
 * The "add" row at the end of the work (isWork = true) or education (false) list.
 */
data class AddButton(val isWork: Boolean)
