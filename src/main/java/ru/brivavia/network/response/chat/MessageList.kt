/*
 * Page of MessageModel items under the data key plus PagedResponse paging fields; data is null
 * when the key is absent.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.PagedResponse

class MessageList : PagedResponse() {

    @SerializedName("data")
    var data: List<MessageModel>? = null
}
