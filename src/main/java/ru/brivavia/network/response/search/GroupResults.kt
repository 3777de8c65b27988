/*
 * Search section that pairs Group models with a count, which is stored apart from the list.
 */
package ru.brivavia.network.response.search

import ru.brivavia.group.Group

data class GroupResults(
        val items: List<Group>,
        val count: Int
)
