/*
 * Groups three Int values, current, level and total, as a data class.
 */
package ru.brivavia.users

data class Experience(val current: Int, val level: Int, val total: Int)
