/*
 * Use case that forwards a search string unchanged to TopicsDataSource.search and returns the
 * matching topics as a Single.
 */
package ru.brivavia.data.topics

import ru.brivavia.base.SingleUseCase
import ru.brivavia.topic.Topic
import ru.brivavia.topic.TopicsDataSource

class AutocompleteTopicsUseCase(private val topicsDataSource: TopicsDataSource) :
    SingleUseCase<List<Topic>, String>() {
    override fun execute(params: String) = topicsDataSource.search(params)
}
