/*
 * Gson payload that marks messages as read for one user and chain, with message ids listed under
 * ids.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class MessageReadEvent (
    @SerializedName("user_id")
    var userId: Long,
    @SerializedName("ids")
    var messageIds: List<Long>,
    @SerializedName("chain_id")
    var chainId: Long)
