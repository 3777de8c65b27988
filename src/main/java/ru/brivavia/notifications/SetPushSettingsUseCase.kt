/*
 * Sends ten notification toggles to the data source as one settings update.
 */
package ru.brivavia.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class SetPushSettingsUseCase(private val networkGateway: NotificationsDataSource) :
    CompletableUseCase<SetPushSettingsUseCase.Params>() {

    override fun execute(params: Params): Completable {
        // The arguments are positional and all have type Boolean?, so swapping two of them here
        // would swap those settings without any compile error.
        return networkGateway.setPushSettings(
            params.postReply,
            params.commentedPost,
            params.commentLike,
            params.postLike,
            params.commentHelpful,
            params.commentMentioned,
            params.postMentioned,
            params.addToGroup,
            params.inviteToGroup,
            params.newFollower
        )
    }

    /**
     * Each toggle is nullable, unlike in PushSettings, and setPushSettings alone decides what a
     * null value means.
     */
    class Params(
        val postReply: Boolean?,
        val commentedPost: Boolean?,
        val commentLike: Boolean?,
        val postLike: Boolean?,
        val commentHelpful: Boolean?,
        val commentMentioned: Boolean?,
        val postMentioned: Boolean?,
        val addToGroup: Boolean?,
        val inviteToGroup: Boolean?,
        val newFollower: Boolean?
    )
}
