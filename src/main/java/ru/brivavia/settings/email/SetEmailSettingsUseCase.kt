/*
 * Saves email settings by copying the caller's Params, field by field, into an AllEmailSettings.
 * It then passes that object to the data source's write call, whose Completable reports success or
 * failure.
 */
package ru.brivavia.settings.email

import io.reactivex.Completable
import java.util.ArrayList
import ru.brivavia.base.CompletableUseCase

class SetEmailSettingsUseCase(
        private val settingsDataSource: EmailSettingsDataSource
) : CompletableUseCase<SetEmailSettingsUseCase.Params>() {
    override fun execute(params: Params): Completable {
        // The arguments are positional, so their order must match the AllEmailSettings constructor
        // exactly. Swapping two Boolean flags would still compile but would save the wrong
        // choices.
        val settings = AllEmailSettings(
                params.userId,
                params.activityType,
                params.subscribeMentionMeInMessage,
                params.subscribeReceiveReplies,
                params.subscribeReceivePrivateMessage,
                params.subscribeInvitedToGroup,
                params.subscribeGetNewFollowers,
                params.subscribeNewMessageInMyFollowers,
                params.subscribeNewMessageInAllSite,
                params.subscribeLikedPostedMessage,
                params.groupNotifications
        )
        return settingsDataSource.setAllSettings(settings)
    }

    /**
     * Mirrors AllEmailSettings with read-only fields. The groupNotifications list is passed on as
     * the same reference and is not copied.
     */
    class Params(
            val userId: Long,
            val activityType: Int,
            val subscribeMentionMeInMessage: Boolean,
            val subscribeReceiveReplies: Boolean,
            val subscribeReceivePrivateMessage: Boolean,
            val subscribeInvitedToGroup: Boolean,
            val subscribeGetNewFollowers: Boolean,
            val subscribeNewMessageInMyFollowers: Boolean,
            val subscribeNewMessageInAllSite: Boolean,
            val subscribeLikedPostedMessage: Boolean,
            val groupNotifications: ArrayList<GroupEmailSettings>
    )
}
