/*
 * Search section of GroupsResponse.Group items as they come from JSON, plus their count.
 */
package ru.brivavia.network.response.search

import ru.brivavia.network.response.group.GroupsResponse

data class RawGroupResults(
        val items: List<GroupsResponse.Group>,
        val count: Int
)
