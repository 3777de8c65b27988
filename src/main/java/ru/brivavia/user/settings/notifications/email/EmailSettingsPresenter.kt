/*
 * Loads a user's email notification settings in the background and flattens them into one list of
 * toggleable rows for the view. It flips single rows when the user taps them and sends the whole
 * settings object back on save. The fetched AllEmailSettings and emailCategories are shared state:
 * performAction changes both in place, and saveSettings reads only the settings object. Fixed rows
 * carry negative ids from the companion constants, while group rows use their groupId and come
 * after lastNonGroupCategoryIndex. performAction and saveSettings do nothing until a load has
 * succeeded and set settings.
 */
package ru.brivavia.user.settings.notifications.email

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.settings.email.AllEmailSettings
import ru.brivavia.settings.email.GetEmailSettingsUseCase
import ru.brivavia.settings.email.GroupEmailSettings
import ru.brivavia.settings.email.SetEmailSettingsUseCase
import ru.kingdom.R
import timber.log.Timber

class EmailSettingsPresenter(private val view: View,
                             private val getEmailSettingsUseCase: GetEmailSettingsUseCase,
                             private val setEmailSettingsUseCase: SetEmailSettingsUseCase,
                             private val uiScheduler: Scheduler) : SubscriptionsPresenter() {
    /**
     * Rows in display order; onCategoriesLoaded receives this same list object, so later in-place
     * toggles change what the view holds.
     */
    var emailCategories: ArrayList<EmailCategory> = arrayListOf()
    // Position of the first group category; fixed categories come before it
    var lastNonGroupCategoryIndex = 0
    /**
     * Stays null until a load succeeds; performAction and saveSettings skip their work while it is
     * null.
     */
    private var settings : AllEmailSettings? = null

    /**
     * Each call starts a new fetch, and its disposable joins the inherited subscriptions holder.
     */
    override fun start() {
        loadSettings()
    }

    fun retry() {
        start()
    }

    private fun loadSettings() {
        val subscriptions = subscriptions
        // The fetch runs on the io scheduler, and results are delivered on uiScheduler so that
        // every view call happens on that thread.
        val disposable = getEmailSettingsUseCase
                .execute(null)
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            // settings is stored before setList and the view callback, so taps
                            // reported after onCategoriesLoaded find a non-null settings object.
                            view.showContent()
                            Timber.i("Loaded settings")
                            settings = it
                            setList(it)
                            view.onCategoriesLoaded(emailCategories)
                        },
                        { throwable ->
                            view.showError(throwable.message)
                            Timber.e(throwable)
                        }
                )
        subscriptions += disposable
    }

    /**
     * Changes the row object itself; because the view shares the list, the row shows the new state
     * without a new list.
     */
    private fun act(element: EmailCategory) {
        element.isActive = !element.isActive
    }

    /**
     * Takes the tapped row position. A position outside the list returns early through getOrNull.
     * Otherwise it flips the row flag and then the matching field in settings, keeping both in
     * step for saveSettings.
     */
    fun performAction(adapterPosition: Int) {
        settings?.let {
            var element = emailCategories.getOrNull(adapterPosition) ?: return@let
            act(element)
            // Negative ids select a fixed field; any id not matched here goes to the group branch.
            when(element.id) {
                EMAIL_CATEGORY_SUBSCRIBE_MENTION_ME_IN_MESSAGE.toLong() -> it.subscribeMentionMeInMessage = !it.subscribeMentionMeInMessage
                EMAIL_CATEGORY_SUBSCRIBE_RECEIVE_REPLIES.toLong() -> it.subscribeReceiveReplies = !it.subscribeReceiveReplies
                EMAIL_CATEGORY_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE.toLong() -> it.subscribeReceivePrivateMessage = !it.subscribeReceivePrivateMessage
                EMAIL_CATEGORY_SUBSCRIBE_INVITED_TO_GROUP.toLong() -> it.subscribeInvitedToGroup = !it.subscribeInvitedToGroup
                EMAIL_CATEGORY_SUBSCRIBE_GET_NEW_FOLLOWERS.toLong() -> it.subscribeGetNewFollowers = !it.subscribeGetNewFollowers
                EMAIL_CATEGORY_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS.toLong() -> it.subscribeNewMessageInMyFollowers = !it.subscribeNewMessageInMyFollowers
                EMAIL_CATEGORY_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE.toLong() -> it.subscribeNewMessageInAllSite = !it.subscribeNewMessageInAllSite
                EMAIL_CATEGORY_SUBSCRIBE_LIKED_POSTED_MESSAGE.toLong() -> it.subscribeLikedPostedMessage = !it.subscribeLikedPostedMessage
                -9L -> it.subscribeMentionMeInMessage = !it.subscribeMentionMeInMessage
                -10L -> it.subscribeMentionMeInMessage = !it.subscribeMentionMeInMessage
                -11L -> it.subscribeMentionMeInMessage = !it.subscribeMentionMeInMessage
                else -> {
                    // Group rows follow the fixed rows, so subtracting the offset gives the
                    // group's index: position 9 with offset 8 gives groupNotifications[1].
                    var i = adapterPosition - lastNonGroupCategoryIndex
                    var groupSettings = it.groupNotifications[i]
                    groupSettings.subscribeNewMessage = !groupSettings.subscribeNewMessage
                }
            }
        }
    }

    /**
     * Sends every fixed flag plus the group list in one request; nothing is sent while settings is
     * null.
     */
    fun saveSettings() {
        settings?.let {
            Timber.i("Settings are non-null")
            val subscriptions = subscriptions
            val disposable = setEmailSettingsUseCase
                    .execute(SetEmailSettingsUseCase
                            .Params(it.userId,
                                    it.activityType,
                                    it.subscribeMentionMeInMessage,
                                    it.subscribeReceiveReplies,
                                    it.subscribeReceivePrivateMessage,
                                    it.subscribeInvitedToGroup,
                                    it.subscribeGetNewFollowers,
                                    it.subscribeNewMessageInMyFollowers,
                                    it.subscribeNewMessageInAllSite,
                                    it.subscribeLikedPostedMessage,
                                    it.groupNotifications))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            {
                                Timber.i("Saved new settings")
                            },
                            { throwable -> Timber.e(throwable) }
                    )
            subscriptions += disposable
        }
    }

    /**
     * Adds the eight fixed rows, with ids -1 through -8, and then one row per group in
     * groupNotifications order; performAction's position arithmetic depends on this order.
     */
    private fun setList(settings: AllEmailSettings) {
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_mention_me_in_message,
                id = EMAIL_CATEGORY_SUBSCRIBE_MENTION_ME_IN_MESSAGE.toLong(),
                isActive = settings.subscribeMentionMeInMessage))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_receive_replies,
                id = EMAIL_CATEGORY_SUBSCRIBE_RECEIVE_REPLIES.toLong(),
                isActive = settings.subscribeReceiveReplies))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_receive_private_message, id = EMAIL_CATEGORY_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE.toLong(),
                isActive = settings.subscribeReceivePrivateMessage))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_invited_to_group, id = EMAIL_CATEGORY_SUBSCRIBE_INVITED_TO_GROUP.toLong(),
                isActive = settings.subscribeInvitedToGroup))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_get_new_followers, id = EMAIL_CATEGORY_SUBSCRIBE_GET_NEW_FOLLOWERS.toLong(),
                isActive = settings.subscribeGetNewFollowers))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_new_message_in_my_followers, id = EMAIL_CATEGORY_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS.toLong(),
                isActive = settings.subscribeNewMessageInMyFollowers))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_new_message_in_all_site, id = EMAIL_CATEGORY_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE.toLong(),
                isActive = settings.subscribeNewMessageInAllSite))
        emailCategories.add(EmailCategory(R.string.settings_email_categories_subscribe_liked_posted_message, id = EMAIL_CATEGORY_SUBSCRIBE_LIKED_POSTED_MESSAGE.toLong(),
                isActive = settings.subscribeLikedPostedMessage))
        // Recorded right after the fixed rows are added, so it equals the number of rows that come
        // before the first group row.
        lastNonGroupCategoryIndex = emailCategories.size

        for(groupSettings in settings.groupNotifications) {
            // Group rows take their label from groupName and their id from groupId, while fixed
            // rows use string resources.
            emailCategories.add(EmailCategory(groupSettings.groupName, id = groupSettings.groupId, isActive = groupSettings.subscribeNewMessage))
        }
    }

    /**
     * Implemented by the screen; every call from this presenter arrives on uiScheduler.
     */
    interface View {
        fun showContent()
        fun showError(message: String?)
        fun onCategoriesLoaded(categories: List<EmailCategory>)
    }

    companion object {
        /**
         * These ids are stored as Long on the rows; performAction compares them after toLong(),
         * and any id not listed among its cases is treated as a group row.
         */
        private const val EMAIL_CATEGORY_SUBSCRIBE_MENTION_ME_IN_MESSAGE = -1
        private const val EMAIL_CATEGORY_SUBSCRIBE_RECEIVE_REPLIES = -2
        private const val EMAIL_CATEGORY_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE = -3
        private const val EMAIL_CATEGORY_SUBSCRIBE_INVITED_TO_GROUP = -4
        private const val EMAIL_CATEGORY_SUBSCRIBE_GET_NEW_FOLLOWERS = -5
        private const val EMAIL_CATEGORY_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS = -6
        private const val EMAIL_CATEGORY_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE = -7
        private const val EMAIL_CATEGORY_SUBSCRIBE_LIKED_POSTED_MESSAGE = -8
    }
}
