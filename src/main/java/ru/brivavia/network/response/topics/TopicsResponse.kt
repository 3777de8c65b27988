/*
 * Base response holding a list of topic records in its topics field.
 */
package ru.brivavia.network.response.topics

import ru.brivavia.network.response.BaseResponse

class TopicsResponse(
    val topics: List<TopicResponse>
): BaseResponse()
