/*
 * Page of ChatModel items under the data key, with paging fields from PagedResponse; data stays
 * null when absent.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.response.PagedResponse

class ChatList : PagedResponse() {

    @SerializedName("data")
    var data: List<ChatModel>? = null
}
