/*
 * Searches topics by substring over the REST API and converts each network TopicResponse into the
 * Topic model. The request passes through RestApi.prepareRequest, is mapped to the model list and
 * subscribes on the injected io scheduler.
 */
package ru.brivavia.data.topics

import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.TopicsService
import ru.brivavia.network.response.topics.TopicResponse
import ru.brivavia.topic.Topic
import ru.brivavia.topic.TopicsDataSource

class TopicsRepository(
        private val rxSchedulers: RxSchedulers
) : TopicsDataSource {
    
    private val topicsService = RestApi.createService(TopicsService::class.java)
    
    override fun search(substring: String): Single<List<Topic>> {
        return RestApi.prepareRequest(topicsService.search(substring))
                .map { it.topics.map(TopicResponse::toModel) }
                .subscribeOn(rxSchedulers.io)
    }
}

/**
 * Arguments are positional, so their order must match the Topic constructor; swapping two fields
 * of the same type would still compile.
 */
fun TopicResponse.toModel() = Topic(
    id, label, created_at, web_url, url, title, photo_file_url
)
