/*
 * Gson body for a poll. The options travel as one string, not a list. The keys questionOptions and
 * allowUserAddOption keep their camelCase spelling, while the other annotated fields use
 * snake_case. Both mode flags are required booleans.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

data class CreatePollRequest (
    val text: String,
    @SerializedName("questionOptions")
    val questionOptions: String,
    @SerializedName("to_group_id")
    val groupId: Long?,
    @SerializedName("allowUserAddOption")
    val allowUserAddOption: Boolean?,
    @SerializedName("file_ids")
    val fileIds: List<String>?,
    @SerializedName("is_anonymous_poll")
    val isAnonymousPoll: Boolean,
    @SerializedName("use_multiple_choice")
    val useMultipleChoice: Boolean
)
