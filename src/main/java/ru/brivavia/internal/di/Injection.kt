/*
 * Builds the app's use cases, repositories and network gateways by hand. Each provide function
 * constructs a use case around a data source or gateway that it gets from another provide function
 * of this object, so one call returns a fully wired graph. Most providers build new objects on
 * every call. A few hold shared state instead: lazily filled fields for notifications, messenger
 * and network settings, a double-checked ConnectionService, and weak references to three helpers.
 * Every repository and API given schedulers receives the single rxSchedulers provider, and the
 * context-taking caches keep whichever context reached them first.
 */
package ru.brivavia.internal.di

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.ref.WeakReference

import ru.brivavia.about.BuildInfoDataSource
import ru.brivavia.about.GetBuildInfo
import ru.brivavia.aliases.AliasNetworkGateway
import ru.brivavia.aliases.GetDudeAlias
import ru.brivavia.aliases.GetFileAlias
import ru.brivavia.aliases.GetGroupAlias
import ru.brivavia.announcements.AnnouncementsDataSource
import ru.brivavia.announcements.GetAnnouncements
import ru.brivavia.announcements.GetGroupAnnouncements
import ru.brivavia.announcements.ReadAnnouncement
import ru.brivavia.app.AppDataSource
import ru.brivavia.app.GetAppByAliasUseCase
import ru.brivavia.auth.AcceptRegistrationAgreement
import ru.brivavia.auth.AcceptUpdatedAgreement
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.AuthNetworkGateway
import ru.brivavia.auth.BeginResetPasswordWithSnils
import ru.brivavia.auth.BeginSnilsRegistration
import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.auth.CompleteConfirmPhone
import ru.brivavia.auth.CompleteSnilsRegistration
import ru.brivavia.auth.ConfirmByEmail
import ru.brivavia.auth.ConfirmSnilsRegistration
import ru.brivavia.auth.ContinueHomeCodeLogin
import ru.brivavia.auth.CountryCodeDataSource
import ru.brivavia.auth.FilterCountryCodes
import ru.brivavia.auth.GetAgreementText
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.GetCaptcha
import ru.brivavia.auth.GetCountryCodes
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.auth.GetUserLoginData
import ru.brivavia.auth.LoginByCompanion
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.auth.LoginBySnilsPassword
import ru.brivavia.auth.Logout
import ru.brivavia.auth.RegisterUser
import ru.brivavia.auth.RenewToken
import ru.brivavia.auth.ResolveCaptcha
import ru.brivavia.auth.RestorePassword
import ru.brivavia.auth.SaveUserLoginData
import ru.brivavia.auth.SignUpExisting
import ru.brivavia.auth.StartConfirmPhone
import ru.brivavia.base.gson.ThreeTenGsonAdapter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.currency.CurrencyDataSource
import ru.brivavia.currency.GetCurrencyInstruction
import ru.brivavia.currency.GetPersonalTransactions
import ru.brivavia.currency.GetWalletState
import ru.brivavia.data.about.BuildInfoRepository
import ru.brivavia.data.alias.AliasRepository
import ru.brivavia.data.announcement.AnnouncementRepository
import ru.brivavia.data.app.AppRepository
import ru.brivavia.data.auth.AuthNetworkApi
import ru.brivavia.data.auth.AuthRepository
import ru.brivavia.data.auth.countries.CountryCodeRepository
import ru.brivavia.data.currency.CurrencyRepository
import ru.brivavia.data.databases.GroupsBase
import ru.brivavia.data.databases.NotificationsBase
import ru.brivavia.data.databases.PublicationsBase
import ru.brivavia.data.deeplink.DeeplinkRepository
import ru.brivavia.data.device.file.FileRepository
import ru.brivavia.data.device.photo.PhotoRepository
import ru.brivavia.data.device.video.VideoRepository
import ru.brivavia.data.events.EventsRepository
import ru.brivavia.data.feed.LastChosenFeedRepository
import ru.brivavia.data.feedback.FeedbackRepository
import ru.brivavia.data.files.FilesNetworkApi
import ru.brivavia.data.group.GroupsRepository
import ru.brivavia.data.group.notifications.GroupNotificationsRepository
import ru.brivavia.data.logs.LogsRepository
import ru.brivavia.data.message.MessageRepository
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.notifications.NotificationsRepository
import ru.brivavia.data.publications.PublicationsNetworkApi
import ru.brivavia.data.publications.PublicationsRepository
import ru.brivavia.data.rewards.RewardRepository
import ru.brivavia.data.search.SearchRepository
import ru.brivavia.data.settings.SettingsRepository
import ru.brivavia.data.settings.email.EmailSettingsRepository
import ru.brivavia.data.topics.AutocompleteTopicsUseCase
import ru.brivavia.data.topics.TopicsRepository
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.data.users.StateRepository
import ru.brivavia.data.users.UsersRepository
import ru.brivavia.data.wiki.WikiNetworkApi
import ru.brivavia.deeplinks.CheckDudeUseCase
import ru.brivavia.deeplinks.CheckFilesUseCase
import ru.brivavia.deeplinks.CheckFormUseCase
import ru.brivavia.deeplinks.CheckGroupUseCase
import ru.brivavia.deeplinks.CheckNoteUseCase
import ru.brivavia.deeplinks.CheckPostUseCase
import ru.brivavia.deeplinks.CheckPrivateMessageUseCase
import ru.brivavia.deeplinks.CheckTagsUseCase
import ru.brivavia.deeplinks.DeeplinkDataSource
import ru.brivavia.deeplinks.GetDudeUseCase
import ru.brivavia.deeplinks.GetFileUseCase
import ru.brivavia.deeplinks.GetFormUseCase
import ru.brivavia.deeplinks.GetGroupUseCase
import ru.brivavia.deeplinks.GetNoteUseCase
import ru.brivavia.deeplinks.GetPostUseCase
import ru.brivavia.deeplinks.GetPrivateMessageUseCase
import ru.brivavia.deeplinks.GetTagUseCase
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.FileDataSource
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.LoadPhotosFromGallery
import ru.brivavia.device.LoadVideosFromGallery
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PhotoDataSource
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.device.VideoDataSource
import ru.brivavia.events.ChangeEventAttendanceStatus
import ru.brivavia.events.EventDataSource
import ru.brivavia.events.GetInvitedEvents
import ru.brivavia.events.GetMyEvents
import ru.brivavia.events.GetNearEvents
import ru.brivavia.events.GetPastEvents
import ru.brivavia.feed.GetLastChosenFeed
import ru.brivavia.feed.LastChosenFeedSource
import ru.brivavia.feed.SaveLastChosenFeed
import ru.brivavia.feedback.FeedbackDataSource
import ru.brivavia.feedback.SendFeedbackUseCase
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.FilesNetworkGateway
import ru.brivavia.files.GetDocs
import ru.brivavia.files.GetReferences
import ru.brivavia.files.GetTempFileLink
import ru.brivavia.files.GetWiki
import ru.brivavia.files.LoadCustomPages
import ru.brivavia.files.UploadFiles
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.ChangeJoinGroupState
import ru.brivavia.group.CreateGroupUseCase
import ru.brivavia.group.GetInvitationProgressUseCase
import ru.brivavia.group.GetLoadedDocsInFullscreen
import ru.brivavia.group.GroupAutoComplete
import ru.brivavia.group.GroupsDataSource
import ru.brivavia.group.JoinGroup
import ru.brivavia.group.LoadAllGroups
import ru.brivavia.group.LoadGroup
import ru.brivavia.group.LoadMyGroups
import ru.brivavia.group.LoadUserGroups
import ru.brivavia.group.SaveLoadedDocsInFullscreen
import ru.brivavia.group.notifications.BlockGroupNotification
import ru.brivavia.group.notifications.GetGroupNotificationState
import ru.brivavia.group.notifications.GroupNotificationsDataSource
import ru.brivavia.group.notifications.UnblockGroupNotification
import ru.brivavia.logs.LogsDataSource
import ru.brivavia.main.popups.GooglePlayController
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.GetUnreadMessages
import ru.brivavia.messenger.GetUsersInstalledMessenger
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.MessengerDataSource
import ru.brivavia.messenger.ObserveUnreadMessengerNotificationsCount
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.notifications.GetPushSettingsUseCase
import ru.brivavia.notifications.GetUnreadNotificationsCount
import ru.brivavia.notifications.IsDeviceRegisteredForPushNotification
import ru.brivavia.notifications.LoadNotifications
import ru.brivavia.notifications.NotificationsDataSource
import ru.brivavia.notifications.ObserveUnreadNotificationsCount
import ru.brivavia.notifications.ReadAllNotification
import ru.brivavia.notifications.ReadNotification
import ru.brivavia.notifications.RegisterDeviceForPushNotification
import ru.brivavia.notifications.SetDeviceRegisteredStatusForPushNotification
import ru.brivavia.notifications.SetPushSettingsUseCase
import ru.brivavia.notifications.UnregisterDeviceForPushNotification
import ru.brivavia.publications.AddOldOption
import ru.brivavia.publications.AddOption
import ru.brivavia.publications.ChangeCommentLike
import ru.brivavia.publications.ChangePollVote
import ru.brivavia.publications.ChangePostLike
import ru.brivavia.publications.CreateAnnouncementUseCase
import ru.brivavia.publications.CreateBadgePublicationUseCase
import ru.brivavia.publications.CreateEventUseCase
import ru.brivavia.publications.CreateIdeaUseCase
import ru.brivavia.publications.CreatePollUseCase
import ru.brivavia.publications.CreatePublicationUseCase
import ru.brivavia.publications.CreateRepostPublication
import ru.brivavia.publications.DeleteComment
import ru.brivavia.publications.DeletePublication
import ru.brivavia.publications.EditAnnouncement
import ru.brivavia.publications.EditPublication
import ru.brivavia.publications.EditPublicationComment
import ru.brivavia.publications.FollowUser
import ru.brivavia.publications.GetAllPublications
import ru.brivavia.publications.GetEditedPost
import ru.brivavia.publications.GetGroupPublications
import ru.brivavia.publications.GetMoreComments
import ru.brivavia.publications.GetMyFollowingPublications
import ru.brivavia.publications.GetPlainComment
import ru.brivavia.publications.GetPostStartRequestType
import ru.brivavia.publications.GetPublication
import ru.brivavia.publications.GetPublicationWithPlainText
import ru.brivavia.publications.GetPublicationsByTopicLabel
import ru.brivavia.publications.GetRecommendedPublications
import ru.brivavia.publications.GetUser
import ru.brivavia.publications.GetUserPublications
import ru.brivavia.publications.GetVotingDetails
import ru.brivavia.publications.LoadNews
import ru.brivavia.publications.PublicationsDataSource
import ru.brivavia.publications.PublicationsNetworkGateway
import ru.brivavia.publications.SaveEditedPost
import ru.brivavia.publications.SavePostStartRequestType
import ru.brivavia.publications.SendPostComplain
import ru.brivavia.publications.SendPublicationComment
import ru.brivavia.publications.UpdateFeedType
import ru.brivavia.publications.UpdatePresenceStatus
import ru.brivavia.publications.UpdateVotedOptions
import ru.brivavia.rewards.GetRewardUseCase
import ru.brivavia.rewards.GetRewardsForSend
import ru.brivavia.rewards.RewardsDataSource
import ru.brivavia.search.SearchDataSource
import ru.brivavia.search.SearchUseCase
import ru.brivavia.settings.email.EmailSettingsDataSource
import ru.brivavia.settings.email.GetEmailSettingsUseCase
import ru.brivavia.settings.email.SetEmailSettingsUseCase
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.settings.push.SetAllSettingsUseCase
import ru.brivavia.settings.push.SettingsDataSource
import ru.brivavia.topic.TopicsDataSource
import ru.brivavia.users.DownloadCV
import ru.brivavia.users.DownloadState
import ru.brivavia.users.GetAvailablePhotolayers
import ru.brivavia.users.GetBigUser
import ru.brivavia.users.GetFollowerUsers
import ru.brivavia.users.GetFollowingUsers
import ru.brivavia.users.GetMyBigUser
import ru.brivavia.users.GetMyFollowingUsers
import ru.brivavia.users.GetMyUser
import ru.brivavia.users.GetOfflineState
import ru.brivavia.users.GetState
import ru.brivavia.users.GetUserStats
import ru.brivavia.users.InviteUserViaChat
import ru.brivavia.users.SaveSocialAccounts
import ru.brivavia.users.SendUserComplain
import ru.brivavia.users.SetPhotolayer
import ru.brivavia.users.StateDataSource
import ru.brivavia.users.UpdateLanguages
import ru.brivavia.users.UpdateMyPhone
import ru.brivavia.users.UpdateMyUser
import ru.brivavia.users.UpdatePhoneVisibility
import ru.brivavia.users.UpdateUniversities
import ru.brivavia.users.UpdateWorkPhone
import ru.brivavia.users.UpdateWorkplaces
import ru.brivavia.users.UpdateYearVisibility
import ru.brivavia.users.UploadMyUserAvatar
import ru.brivavia.users.UsersDataSource
import ru.brivavia.utils.FrescoSmallCacheFetcher
import ru.brivavia.utils.RxBus
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.CompositeImageHelper
import ru.brivavia.utils.rx.RxSchedulersProvider
import ru.brivavia.utils.rx.UiThread
import ru.brivavia.wiki.WikiNetworkGateway

/**
 * As a Kotlin object, Injection has one instance per process, so its cached fields are shared by
 * every caller for the life of the process. The private caches are only ever filled, never
 * cleared, by the code in this object. Only the public vars instance, uiScheduler and
 * globalBusInstance can be reassigned from outside.
 */
object Injection {

    /**
     * Created lazily by provideNotificationDataSource and then reused. Every notification use case
     * and Logout therefore share one NotificationsRepository, built over the default
     * SharedPreferences of the first context passed in.
     */
    private var notifications: NotificationsDataSource? = null
    /**
     * Created lazily by provideMessengerDataSource from the first context it receives. All
     * messenger use cases and Logout share this one MessengerRepository; later context arguments
     * play no part while it is set.
     */
    private var messengerDataSource: MessengerDataSource? = null

    @Volatile
    var instance: ConnectionService? = null

    /**
     * Filled on the first provideNetworkSettings call and reused after that. ConnectionService,
     * MessengerRepository, every FilesNetworkApi and every AuthNetworkApi receive this same
     * object, built from the first context that reached it.
     */
    private var networkSettings: NetworkSettings? = null

    /**
     * One provider instance is handed to every repository and network API built here that takes
     * schedulers. Being a val, it cannot be swapped after Injection is initialised.
     */
    val rxSchedulers = RxSchedulersProvider()

    /**
     * Defaults to the Android main-thread scheduler. Being a public var, it can be reassigned, and
     * any code that reads it afterwards gets the new scheduler.
     */
    @UiThread
    var uiScheduler: Scheduler = AndroidSchedulers.mainThread()

    /**
     * provideGlobalBus returns whatever this field holds at call time. The ConnectionService
     * receives the bus current when it is built, so reassigning this field later does not change
     * the bus an existing service was given.
     */
    var globalBusInstance: RxBus<Any> = RxBus()

    /**
     * These three references cache an instance only while some other object still holds it
     * strongly. Once the garbage collector clears a reference, get() returns null and the matching
     * provider builds a fresh instance with no state carried over.
     */
    private var colorGeneratorRef: WeakReference<ColorGenerator>? = null
    private var chatUpdateManagerRef: WeakReference<ChatUpdateManager>? = null
    private var frescoSmallCacheFetcherRef: WeakReference<FrescoSmallCacheFetcher>? = null

    @Synchronized
    fun provideColorGenerator(context: Context): ColorGenerator {
        // Reading get() once inside let keeps a strong local reference to the value, so it cannot
        // be collected between the check and the return.
        colorGeneratorRef?.get()?.let { return it }

        val colorGenerator = ColorGenerator(context)
        // Only a weak reference is stored here. The strong reference returned to the caller is
        // what keeps the generator alive, so later calls reuse it.
        colorGeneratorRef = WeakReference(colorGenerator)
        return colorGenerator
    }

    /**
     * Most providers below follow this shape: a new use case around a new data source on each
     * call. Two calls return unrelated objects, and any in-memory state inside one is not visible
     * through the other.
     */
    fun provideSendUserComplain(): SendUserComplain =
            SendUserComplain(provideUsersDataSource())

    fun provideSendPostComplain(): SendPostComplain =
            SendPostComplain(providePublicationsNetworkGateway())

    /**
     * The users data source needs no context, so this use case is built the same way as the
     * context-free user providers.
     */
    fun provideUpdateYearVisibility(context: Context): UpdateYearVisibility =
            UpdateYearVisibility(provideUsersDataSource())

    fun provideUpdateVotedOptions(): UpdateVotedOptions =
            UpdateVotedOptions(providePublicationsNetworkGateway())

    fun provideLoadCustomPages(context: Context): LoadCustomPages =
            LoadCustomPages(provideFilesNetworkGateway(context))

    /**
     * Private and uncached, so GetPersonalTransactions, GetWalletState and GetCurrencyInstruction
     * each hold their own CurrencyRepository.
     */
    private fun provideCurrencyDataSource(): CurrencyDataSource =
            CurrencyRepository(rxSchedulers)

    fun provideGetPersonalTransactions(): GetPersonalTransactions =
            GetPersonalTransactions(provideCurrencyDataSource())

    fun provideGetWalletState(): GetWalletState =
            GetWalletState(provideCurrencyDataSource())

    fun provideDownloadCV(): DownloadCV =
            DownloadCV(provideUsersDataSource())

    /**
     * Every deeplink Check and Get use case wraps a new DeeplinkRepository. The check and the get
     * for one kind of link therefore never share a repository instance.
     */
    fun provideCheckTagUseCase(): CheckTagsUseCase =
            CheckTagsUseCase(provideDeeplinkDataSource())

    fun provideGetTagUseCase(): GetTagUseCase =
            GetTagUseCase(provideDeeplinkDataSource())

    /**
     * The auth gateway is rebuilt on each call but always receives the cached NetworkSettings.
     * Captcha, login, registration and password flows therefore all use one settings object.
     */
    fun provideResolveCaptcha(context: Context): ResolveCaptcha =
            ResolveCaptcha(provideAuthNetworkGateway(context))

    fun provideGetCaptcha(context: Context): GetCaptcha =
            GetCaptcha(provideAuthNetworkGateway(context))

    fun provideGetPhotolayers(): GetAvailablePhotolayers =
            GetAvailablePhotolayers(provideUsersDataSource())

    fun provideSetPhotolayer(): SetPhotolayer =
            SetPhotolayer(provideUsersDataSource())

    fun updatePhoneVisibility(): UpdatePhoneVisibility =
            UpdatePhoneVisibility(provideUsersDataSource())

    /**
     * Get and set push settings both go through the cached notifications data source, so the two
     * use cases work on the same repository instance.
     */
    fun provideGetPushSettings(context: Context): GetPushSettingsUseCase =
            GetPushSettingsUseCase(provideNotificationDataSource(context))

    /**
     * Public, unlike most data-source providers here, and uncached: each call returns a new
     * AppRepository.
     */
    fun provideAppDataSource(): AppDataSource =
            AppRepository(rxSchedulers)

    fun provideGetAppLink(): GetAppByAliasUseCase =
            GetAppByAliasUseCase(provideAppDataSource())

    fun provideSetPushSettings(context: Context): SetPushSettingsUseCase =
            SetPushSettingsUseCase(provideNotificationDataSource(context))

    fun provideGetUserStats(): GetUserStats =
            GetUserStats(provideUsersDataSource())

    /**
     * Returns the field's value at call time rather than one captured earlier, so any reassignment
     * of globalBusInstance shows up in later calls.
     */
    fun provideGlobalBus(): RxBus<Any> = globalBusInstance

    /**
     * A new DeeplinkRepository per call, over the shared schedulers.
     */
    fun provideDeeplinkDataSource(): DeeplinkDataSource = DeeplinkRepository(rxSchedulers)

    fun provideCheckPrivateMessageUseCase(): CheckPrivateMessageUseCase =
            CheckPrivateMessageUseCase(provideDeeplinkDataSource())

    /**
     * Combines a new auth data source built from the context with a new users data source, which
     * needs no context. GetMyUser, UpdateMyUser and GetMyFollowingUsers are wired from the same
     * two kinds of source, though not all in this argument order.
     */
    fun provideGetMyBigUser(context: Context): GetMyBigUser = GetMyBigUser(
            provideAuthDataSource(context),
            provideUsersDataSource()
    )

    fun provideUpdateMyUserAvatar(): UploadMyUserAvatar = UploadMyUserAvatar(provideUsersDataSource())

    fun provideUpdateLanguages(): UpdateLanguages = UpdateLanguages(provideUsersDataSource())

    fun provideUpdateWorkplaces(): UpdateWorkplaces = UpdateWorkplaces(provideUsersDataSource())

    fun provideUpdateUniversities(): UpdateUniversities = UpdateUniversities(provideUsersDataSource())

    /**
     * The argument order here is users source first, then auth source, the reverse of
     * provideGetMyBigUser.
     */
    fun provideUpdateMyUser(context: Context): UpdateMyUser = UpdateMyUser(
            provideUsersDataSource(),
            provideAuthDataSource(context))

    fun provideGetBigUser(): GetBigUser = GetBigUser(provideUsersDataSource())

    fun provideCheckNoteUseCase(): CheckNoteUseCase =
            CheckNoteUseCase(provideDeeplinkDataSource())

    fun provideCheckDudeUseCase(): CheckDudeUseCase =
            CheckDudeUseCase(provideDeeplinkDataSource())

    fun provideCheckGroupUseCase(): CheckGroupUseCase =
            CheckGroupUseCase(provideDeeplinkDataSource())

    fun provideCheckFilesUseCase(): CheckFilesUseCase =
            CheckFilesUseCase(provideDeeplinkDataSource())

    fun provideCheckPostUseCase(): CheckPostUseCase =
            CheckPostUseCase(provideDeeplinkDataSource())

    fun provideCheckFormUseCase(): CheckFormUseCase =
            CheckFormUseCase(provideDeeplinkDataSource())

    fun provideGetPostUseCase(): GetPostUseCase =
            GetPostUseCase(provideDeeplinkDataSource())

    fun provideGetPrivateMessageUseCase(): GetPrivateMessageUseCase =
            GetPrivateMessageUseCase(provideDeeplinkDataSource())

    fun provideGetGroupUseCase(): GetGroupUseCase =
            GetGroupUseCase(provideDeeplinkDataSource())

    fun provideGetNoteUseCase(): GetNoteUseCase =
            GetNoteUseCase(provideDeeplinkDataSource())

    fun provideGetFormUseCase(): GetFormUseCase =
            GetFormUseCase(provideDeeplinkDataSource())

    fun provideGetFileUseCase(): GetFileUseCase =
            GetFileUseCase(provideDeeplinkDataSource())

    fun provideGetDudeUseCase(): GetDudeUseCase =
            GetDudeUseCase(provideDeeplinkDataSource())


    /**
     * Returns LoadUserGroups around a new GroupsRepository built from this context.
     */
    fun provideGetGroups(context: Context): LoadUserGroups =
            LoadUserGroups(provideGroupDataSource(context))

    /**
     * Returns the one shared ConnectionService, building it on first use. Once instance is set,
     * the first read returns it without taking any lock. If the constructor throws, also never
     * runs, instance stays null, and the next call tries to build the service again.
     */
    fun provideConnectionService(context: Context): ConnectionService {
        var connectionService = instance
        if (connectionService == null) {
            // Double-checked creation of the shared connection service
            synchronized(ConnectionService::class.java) {
                // Re-reads instance under the lock, because another thread may have built the
                // service while this one waited; without this read two services could be created.
                // The monitor here is the ConnectionService class object, not Injection, so this
                // creation does not wait on the @Synchronized weak-reference providers.
                connectionService = instance
                if (connectionService == null)
                    // The user id is read once, at creation, from a fresh AuthRepository, and the
                    // service keeps it together with the cached NetworkSettings and the bus
                    // current at this moment. It gets its own plain Gson, not the
                    // GsonBuilder-configured one used for publications.
                    connectionService = ConnectionService(
                            userId = provideAuthDataSource(context).myUserId(),
                            settings = provideNetworkSettings(context),
                            globalBus = provideGlobalBus(),
                            gson = Gson()).also {
                        // instance is assigned only after the constructor returns, so a thread
                        // doing the unlocked read sees either null or a fully built service.
                        instance = it
                    }
            }
        }
        // The local is non-null on every path that reaches this line: it was either read from a
        // non-null instance or just assigned a new service. The assertion therefore cannot throw
        // here.
        return connectionService!!
    }

    /**
     * Each call builds a new helper, but all helpers share the cached ColorGenerator for as long
     * as that generator is still strongly held somewhere.
     */
    fun provideCompositeImageHelper(context: Context): CompositeImageHelper {
        return CompositeImageHelper(provideColorGenerator(context))
    }

    /**
     * Builds NotificationsRepository on the first call and returns that same object afterwards, so
     * only the first context's default SharedPreferences are ever used. Push settings, unread
     * counts, read marks, device registration, loading, fetching and Logout all go through this
     * instance.
     */
    private fun provideNotificationDataSource(context: Context): NotificationsDataSource {
        if (notifications == null) {
            notifications = NotificationsRepository(
                    rxSchedulers,
                    provideSharedPreferences(context)
            )
        }
        // Non-null here, because the branch above assigns the field whenever it was null.
        return notifications!!
    }

    /**
     * The context is not passed on; the use case is built only from a new CurrencyRepository.
     */
    fun provideGetCurrencyInstruction(context: Context): GetCurrencyInstruction {
        return GetCurrencyInstruction(provideCurrencyDataSource())
    }

    /**
     * Returns the app's default preferences file. provideBlockNotificationsDataSource calls the
     * same PreferenceManager method directly, so the notifications, state and group-notification
     * repositories are all handed that one file.
     */
    private fun provideSharedPreferences(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A new StateRepository per call. DownloadState, GetOfflineState and GetState hold different
     * repository objects, all backed by the same default preferences file.
     */
    private fun provideStateDataSource(context: Context): StateDataSource
            = StateRepository(provideSharedPreferences(context), rxSchedulers)

    fun provideDownloadState(context: Context): DownloadState =
            DownloadState(provideStateDataSource(context))

    fun provideGetOfflineState(context: Context): GetOfflineState =
            GetOfflineState(provideStateDataSource(context))

    fun provideGetState(context: Context): GetState =
            GetState(provideStateDataSource(context))

    /**
     * Uses the same weak-reference caching and the same Injection monitor as
     * provideColorGenerator. Callers that hold the manager share it; once none do, the next call
     * builds a new one with no state carried over.
     */
    @Synchronized
    fun provideChatUpdateManager(): ChatUpdateManager {
        chatUpdateManagerRef?.get()?.let { return it }

        val chatUpdateManager = ChatUpdateManager()
        chatUpdateManagerRef = WeakReference(chatUpdateManager)
        return chatUpdateManager
    }

    /**
     * A new MessageRepository each call, built without schedulers or context, unlike most
     * repositories here.
     */
    fun provideMessageDataSource(): MessageDataSource = MessageRepository()

    fun provideGetInvitationProgressUseCase(context: Context): GetInvitationProgressUseCase =
            GetInvitationProgressUseCase(provideGroupDataSource(context))

    /**
     * Same caching scheme as the other two weak-reference providers. The fetcher is shared only
     * while some caller keeps a strong reference to it.
     */
    @Synchronized
    fun provideFrescoSmallCacheFetcher(): FrescoSmallCacheFetcher {
        frescoSmallCacheFetcherRef?.get()?.let { return it }

        val smallCacheFetcher = FrescoSmallCacheFetcher()
        frescoSmallCacheFetcherRef = WeakReference(smallCacheFetcher)
        return smallCacheFetcher
    }

    /**
     * Pairs a new users data source with a new message repository; neither is built from the
     * context.
     */
    fun provideInviteUserViaChat(context: Context): InviteUserViaChat =
            InviteUserViaChat(provideUsersDataSource(), provideMessageDataSource())

    /**
     * Built once, from the first context and the cached NetworkSettings, and reused afterwards.
     * GetSavedMessengerPushes, SaveMessengerPushes, the unread-count observer,
     * CheckIsMessengerInstalled, GetMessengerPackage and Logout all share it.
     */
    private fun provideMessengerDataSource(context: Context): MessengerDataSource {
        if (messengerDataSource == null) {
            messengerDataSource = MessengerRepository(
                    context,
                    Gson(),
                    rxSchedulers,
                    provideNetworkSettings(context))
        }

        // Non-null here, because the branch above fills the field whenever it was null.
        return messengerDataSource!!
    }

    /**
     * Private and uncached, so each event use case below holds its own EventsRepository.
     */
    private fun provideEventDataSource(): EventDataSource = EventsRepository(rxSchedulers)

    fun provideGetMyEvents(): GetMyEvents = GetMyEvents(provideEventDataSource())

    fun provideGetPastEvents(): GetPastEvents = GetPastEvents(provideEventDataSource())

    fun provideGetNearEvents(): GetNearEvents = GetNearEvents(provideEventDataSource())

    fun provideGetInvitedEvents(): GetInvitedEvents = GetInvitedEvents(provideEventDataSource())

    fun provideChangeEventAttendanceStatus(): ChangeEventAttendanceStatus = ChangeEventAttendanceStatus(provideEventDataSource())

    /**
     * Looks up the system service on every call. The cast relies on Android returning a
     * NotificationManager for NOTIFICATION_SERVICE.
     */
    fun provideNotificationManager(context: Context): NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun provideLoadNotifications(context: Context): LoadNotifications = LoadNotifications(provideNotificationDataSource(context))

    fun provideFetchNotifications(context: Context): FetchNotifications = FetchNotifications(provideNotificationDataSource(context))

    /**
     * A new AnnouncementRepository per call, shared by none of the three announcement use cases
     * below.
     */
    private fun provideAnnouncementNetworkGateway(): AnnouncementsDataSource = AnnouncementRepository(rxSchedulers)

    fun provideGetAnnouncements(): GetAnnouncements = GetAnnouncements(provideAnnouncementNetworkGateway())

    fun provideGetGroupAnnouncements(): GetGroupAnnouncements  = GetGroupAnnouncements(provideAnnouncementNetworkGateway())

    fun provideReadAnnouncement(): ReadAnnouncement = ReadAnnouncement(provideAnnouncementNetworkGateway())

    /**
     * AliasRepository is built with no schedulers, so any threading is up to the alias use cases
     * or the repository itself.
     */
    private fun provideAliasNetworkGateway(): AliasNetworkGateway = AliasRepository()

    fun provideGetGroupAlias(): GetGroupAlias = GetGroupAlias(provideAliasNetworkGateway())

    fun provideGetDudeAlias(): GetDudeAlias = GetDudeAlias(provideAliasNetworkGateway())

    fun provideGetFileAlias(): GetFileAlias = GetFileAlias(provideAliasNetworkGateway())

    fun provideUploadFiles(context: Context): UploadFiles = UploadFiles(provideFilesNetworkGateway(context))

    fun provideDownloadFile(context: Context): DownloadFile = DownloadFile(provideFilesNetworkGateway(context))

    /**
     * A new FilesNetworkApi per call, given the caller's context but the cached NetworkSettings.
     * Upload, download, docs, temp links, references and custom pages each get their own instance.
     */
    private fun provideFilesNetworkGateway(context: Context): FilesNetworkGateway =
            FilesNetworkApi(rxSchedulers, provideNetworkSettings(context), context)

    fun provideGetDocs(context: Context): GetDocs = GetDocs(provideFilesNetworkGateway(context))

    /**
     * Both sources are built fresh for this use case; the auth source gets the given context.
     */
    fun provideGetMyUser(context: Context): GetMyUser {
        return GetMyUser(provideAuthDataSource(context), provideUsersDataSource())
    }

    fun provideGetMyOfflineUser(context: Context): GetMyOfflineUser = GetMyOfflineUser(provideAuthDataSource(context))

    fun provideGetUserLoginData(context: Context): GetUserLoginData = GetUserLoginData(provideAuthDataSource(context))

    /**
     * The return type is inferred from the constructor, so it is LoginByCompanion even though no
     * type is written.
     */
    fun provideLoginByCompanion(context: Context) = LoginByCompanion(provideAuthNetworkGateway(context))

    fun provideSaveUserLoginData(context: Context) = SaveUserLoginData(provideAuthDataSource(context))

    fun provideUpdateWorkPhone(): UpdateWorkPhone = UpdateWorkPhone(provideUsersDataSource())

    fun provideSaveAccounts(): SaveSocialAccounts = SaveSocialAccounts(provideUsersDataSource())

    /**
     * Logout receives the same cached notifications and messenger data sources that other
     * providers hand out. The auth gateway, auth source, publications source and
     * group-notification source are new objects. The three Base objects are built here directly
     * with fixed keys rather than through provide functions, so changing a key here changes only
     * what Logout receives.
     */
    fun provideLogout(context: Context) = Logout(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideNotificationDataSource(context),
            providePublicationsDataSource(context),
            provideBlockNotificationsDataSource(context),
            provideMessengerDataSource(context),
            GroupsBase("GROUPS_ALL"),
            NotificationsBase(),
            PublicationsBase("KEY_USER_PUBLICATIONS", "-1"))

    /**
     * Login and registration steps that also need local auth and user data are wired the same way:
     * ConfirmByEmail, LoginBySnilsPassword, CompleteSnilsRegistration, LoginBySmsCode and
     * ContinueHomeCodeLogin. Each gets a new gateway, auth source and users source, always in that
     * order.
     */
    fun provideConfirmByEmail(context: Context): ConfirmByEmail = ConfirmByEmail(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource())

    fun provideLoginBySnilsPassword(context: Context): LoginBySnilsPassword = LoginBySnilsPassword(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource())

    /**
     * The begin and confirm steps of SNILS registration and password reset need only the network
     * gateway, with no local auth or user source.
     */
    fun provideBeginResetPasswordWithSnils(context: Context): BeginResetPasswordWithSnils = BeginResetPasswordWithSnils(
            provideAuthNetworkGateway(context))

    fun provideRenewToken(context: Context): RenewToken = RenewToken(provideAuthNetworkGateway(context))

    fun provideConfirmSnilsRegistration(context: Context): ConfirmSnilsRegistration = ConfirmSnilsRegistration(
            provideAuthNetworkGateway(context))

    fun provideBeginSnilsRegistration(context: Context): BeginSnilsRegistration = BeginSnilsRegistration(
            provideAuthNetworkGateway(context))

    fun provideCompleteSnilsRegistration(context: Context): CompleteSnilsRegistration = CompleteSnilsRegistration(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource())

    /**
     * Not cached: every caller, including provideConnectionService and Logout, gets a new
     * AuthRepository with its own Gson. Any in-memory state inside one repository is therefore not
     * visible through another.
     */
    fun provideAuthDataSource(context: Context): AuthDataSource = AuthRepository(
            context,
            Gson(),
            rxSchedulers)

    fun provideSignUpInteractor(context: Context): RegisterUser = RegisterUser(provideAuthNetworkGateway(context))

    fun provideGetUnreadMessages(): GetUnreadMessages = GetUnreadMessages(provideMessageDataSource())

    /**
     * Builds the single NetworkSettings from the first context and returns it afterwards; later
     * context arguments are not used. The extra parentheses around context have no effect.
     */
    fun provideNetworkSettings(context: Context): NetworkSettings {
        if (networkSettings == null) {
            networkSettings = NetworkSettings((context))
        }
        return networkSettings!!
    }

    fun provideGooglePlayController(context: Context): GooglePlayController = GooglePlayController(context)

    /**
     * Private, so auth use cases reach a gateway only through the providers in this object. Each
     * call builds a new AuthNetworkApi over the cached NetworkSettings and the shared schedulers.
     */
    private fun provideAuthNetworkGateway(context: Context): AuthNetworkGateway {
        return AuthNetworkApi(provideNetworkSettings(context), rxSchedulers)
    }

    fun providePhoneLoginInteractor(context: Context): LoginByPhone = LoginByPhone(provideAuthNetworkGateway(context))

    fun provideSignupExistingUser(context: Context): SignUpExisting = SignUpExisting(provideAuthNetworkGateway(context))

    /**
     * The login step that uses the SMS code also needs the auth and users sources, unlike the
     * phone-login step above, which gets only the gateway.
     */
    fun provideAuthCodeInteractor(context: Context): LoginBySmsCode = LoginBySmsCode(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource())

    /**
     * internal limits visibility to this Kotlin module. Each call builds a new UsersRepository
     * over the shared schedulers.
     */
    internal fun provideUsersDataSource(): UsersDataSource = UsersRepository(rxSchedulers)

    fun provideLoginByEmail(context: Context): LoginByEmail = LoginByEmail(provideAuthNetworkGateway(context))

    fun provideContinueHomeCodeLogin(context: Context): ContinueHomeCodeLogin = ContinueHomeCodeLogin(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource())

    fun provideGetAvailableCompanies(context: Context): GetAvailableCompanies = GetAvailableCompanies(
            provideAuthNetworkGateway(context))

    /**
     * Uses the cached messenger source, so saved pushes written by SaveMessengerPushes are held by
     * the same repository object this use case reads from.
     */
    fun provideGetSavedMessengerPushes(context: Context) = GetSavedMessengerPushes(
            provideMessengerDataSource(context))

    fun provideSaveMessengerPushes(context: Context) = SaveMessengerPushes(
            provideMessengerDataSource(context))

    fun provideObserveUnreadMessengerNotificationsCount(context: Context) = ObserveUnreadMessengerNotificationsCount(
            provideMessengerDataSource(context))

    /**
     * Goes through the users data source rather than the messenger data source.
     */
    fun provideGetUsersInstalledMessenger(): GetUsersInstalledMessenger =
            GetUsersInstalledMessenger(provideUsersDataSource())


    fun provideIsMessengerInstalledCheck(context: Context) = CheckIsMessengerInstalled(
            provideMessengerDataSource(context))

    fun provideGetMessengerPackage(context: Context): GetMessengerPackage =
            GetMessengerPackage(provideMessengerDataSource(context))

    /**
     * The agreement text and both acceptance use cases each get their own auth gateway over the
     * shared NetworkSettings.
     */
    fun provideGetAgreementText(context: Context): GetAgreementText = GetAgreementText(
            provideAuthNetworkGateway(context))

    fun provideAcceptUpdatedAgreement(context: Context): AcceptUpdatedAgreement = AcceptUpdatedAgreement(
            provideAuthNetworkGateway(context))

    fun provideAcceptRegistrationAgreement(context: Context): AcceptRegistrationAgreement = AcceptRegistrationAgreement(
            provideAuthNetworkGateway(context))

    /**
     * Needs only the local auth data source, with no network gateway.
     */
    fun provideCheckUserLoggedIn(context: Context): CheckUserLoggedIn = CheckUserLoggedIn(
            provideAuthDataSource(context))

    /**
     * A new BuildInfoRepository per call, built without schedulers.
     */
    private fun provideBuildInfoDateSource(): BuildInfoDataSource = BuildInfoRepository()

    fun provideGetBuildInfo(): GetBuildInfo = GetBuildInfo(provideBuildInfoDateSource())

    fun provideGetCountryCodes(context: Context): GetCountryCodes = GetCountryCodes(
            provideCountryCodeDataSource(context))

    fun provideFilterCountryCodes(context: Context): FilterCountryCodes = FilterCountryCodes(
            provideCountryCodeDataSource(context))

    /**
     * A new repository per call, so GetCountryCodes and FilterCountryCodes each hold their own
     * CountryCodeRepository with its own Gson.
     */
    fun provideCountryCodeDataSource(context: Context): CountryCodeDataSource = CountryCodeRepository(
            context,
            Gson(),
            rxSchedulers)

    /**
     * The argument order is schedulers, Gson, then context, unlike the context-first repositories
     * above. Every group use case gets a new GroupsRepository.
     */
    fun provideGroupDataSource(context: Context): GroupsDataSource = GroupsRepository(
            rxSchedulers,
            Gson(),
            context)

    /**
     * A new LogsRepository per call, over the shared schedulers.
     */
    fun provideLogsDataSource(): LogsDataSource = LogsRepository(rxSchedulers)

    /**
     * LoadMyGroups also gets a new auth data source built from the same context.
     */
    fun provideLoadMyGroups(context: Context): LoadMyGroups = LoadMyGroups(
            provideGroupDataSource(context),
            provideAuthDataSource(context))

    fun provideChangeJoinGroup(context: Context): ChangeJoinGroupState = ChangeJoinGroupState(provideGroupDataSource(context))

    fun provideLoadGroup(context: Context): LoadGroup = LoadGroup(provideGroupDataSource(context))

    fun provideJoinGroup(context: Context): JoinGroup = JoinGroup(provideGroupDataSource(context))

    fun provideLoadAllGroups(context: Context): LoadAllGroups = LoadAllGroups(provideGroupDataSource(context))

    /**
     * Builds over the default preferences file directly. Block, Unblock, GetGroupNotificationState
     * and Logout each receive a separate repository object over that same file.
     */
    fun provideBlockNotificationsDataSource(context: Context): GroupNotificationsDataSource =
            GroupNotificationsRepository(PreferenceManager.getDefaultSharedPreferences(context),
                    rxSchedulers)

    fun provideBlockGroupNotification(context: Context): BlockGroupNotification =
            BlockGroupNotification(provideBlockNotificationsDataSource(context))

    fun provideUnblockGroupNotification(context: Context): UnblockGroupNotification =
            UnblockGroupNotification(provideBlockNotificationsDataSource(context))

    fun provideCurBlockGroupNotificationStatus(context: Context): GetGroupNotificationState =
            GetGroupNotificationState(provideBlockNotificationsDataSource(context))

    /**
     * Activity-scoped: each call builds a new repository around the given Activity, and nothing
     * here caches it.
     */
    fun providePhotoDataSource(activity: Activity): PhotoDataSource = PhotoRepository(activity)

    fun provideVideoDataSource(activity: Activity): VideoDataSource = VideoRepository(activity)

    fun provideFileDataSource(activity: Activity): FileDataSource = FileRepository(activity)

    /**
     * The sharing, camera and gallery use cases below each get their own device repository for the
     * Activity passed in.
     */
    fun provideHandlePhotosFromSharing(activity: Activity): HandlePhotosFromSharing =
            HandlePhotosFromSharing(providePhotoDataSource(activity))

    fun provideCompressVideosFromSharing(activity: Activity): CompressVideosFromSharing =
            CompressVideosFromSharing(provideVideoDataSource(activity))

    /**
     * Creation use cases for announcements, polls, events and ideas each wrap a new publications
     * network API.
     */
    fun provideCreateAnnouncementUseCase(): CreateAnnouncementUseCase =
            CreateAnnouncementUseCase(providePublicationsNetworkGateway())

    fun provideCreatePollUseCase(): CreatePollUseCase =
            CreatePollUseCase(providePublicationsNetworkGateway())

    fun provideCreateEventUseCase(): CreateEventUseCase =
            CreateEventUseCase(providePublicationsNetworkGateway())

    fun provideCreateIdeaUseCase(): CreateIdeaUseCase =
            CreateIdeaUseCase(providePublicationsNetworkGateway())

    fun provideHandleFileFromSharing(activity: Activity): HandleFileFromSharing =
            HandleFileFromSharing(provideFileDataSource(activity))

    fun provideMakePhotoByCamera(activity: Activity): MakePhotoByCamera =
            MakePhotoByCamera(providePhotoDataSource(activity))

    fun provideMakeVideoByCamera(activity: Activity): MakeVideoByCamera =
            MakeVideoByCamera(provideVideoDataSource(activity))

    fun providePickPhotosFromGallery(activity: Activity): PickPhotosFromGallery =
            PickPhotosFromGallery(providePhotoDataSource(activity))

    fun provideLoadPhotosFromGallery(activity: Activity): LoadPhotosFromGallery =
            LoadPhotosFromGallery(providePhotoDataSource(activity))

    fun providePickVideosFromGallery(activity: Activity): PickVideosFromGallery =
            PickVideosFromGallery(provideVideoDataSource(activity))

    fun providePickFileFromSystem(activity: Activity): PickFileFromGallery =
            PickFileFromGallery(provideFileDataSource(activity))

    fun provideLoadVideosFromGallery(activity: Activity): LoadVideosFromGallery =
            LoadVideosFromGallery(provideVideoDataSource(activity))

    /**
     * The users data source needs no context, so this use case is built from it alone.
     */
    fun provideLoadUsersUseCase(context: Context): LoadUsersUseCase = LoadUsersUseCase(provideUsersDataSource())

    fun provideAutompleteUsersUseCase(context: Context): AutocompleteUsersUseCase =
            AutocompleteUsersUseCase(provideUsersDataSource())

    fun provideGetGroupParticipants(context: Context): GetGroupParticipants =
            GetGroupParticipants(provideUsersDataSource())

    fun provideCreateGroupUseCase(context: Context): CreateGroupUseCase =
            CreateGroupUseCase(provideGroupDataSource(context))

    fun provideAddParticipantsUseCase(context: Context): AddParticipantsUseCase =
            AddParticipantsUseCase(provideGroupDataSource(context))

    /**
     * Private and uncached; the set and get use cases for email settings hold different
     * EmailSettingsRepository objects.
     */
    private fun provideEmailSettingsDataSource(): EmailSettingsDataSource = EmailSettingsRepository()

    fun provideSetEmailSettings(): SetEmailSettingsUseCase =
            SetEmailSettingsUseCase(provideEmailSettingsDataSource())

    fun provideGetEmailSettings(): GetEmailSettingsUseCase =
            GetEmailSettingsUseCase(provideEmailSettingsDataSource())

    /**
     * Private; each call builds a new SettingsRepository from the caller's context and the shared
     * schedulers.
     */
    private fun provideSettingsDataSource(context: Context): SettingsDataSource =
            SettingsRepository(context, rxSchedulers)

    fun provideGetAllSettingsUseCase(context: Context): GetAllSettingsUseCase =
            GetAllSettingsUseCase(provideSettingsDataSource(context))

    fun provideSetAllSettingsUseCase(context: Context): SetAllSettingsUseCase =
            SetAllSettingsUseCase(provideSettingsDataSource(context))

    /**
     * Publication creation, feed, like, comment and poll use cases all go through
     * providePublicationsNetworkGateway, which builds a new PublicationsNetworkApi each time.
     */
    fun provideCreatePublicationUseCase(): CreatePublicationUseCase =
            CreatePublicationUseCase(providePublicationsNetworkGateway())

    fun provideCreateBadgePublicationUseCase(): CreateBadgePublicationUseCase =
            CreateBadgePublicationUseCase(providePublicationsNetworkGateway())

    fun provideGetUserPublications(): GetUserPublications =
            GetUserPublications(providePublicationsNetworkGateway())

    fun provideGetGroupPublications(): GetGroupPublications =
            GetGroupPublications(providePublicationsNetworkGateway())

    fun provideGetAllPublications(): GetAllPublications =
            GetAllPublications(providePublicationsNetworkGateway())

    fun provideGetRecommendedPublications(): GetRecommendedPublications =
            GetRecommendedPublications(providePublicationsNetworkGateway())

    fun provideGetPublicationsByTopicLabel(): GetPublicationsByTopicLabel =
            GetPublicationsByTopicLabel(providePublicationsNetworkGateway())

    fun provideGetMyFollowingPublications(): GetMyFollowingPublications =
            GetMyFollowingPublications(providePublicationsNetworkGateway())

    /**
     * The search data source is declared after this provider; Kotlin resolves it regardless of
     * order.
     */
    fun provideSearch(): SearchUseCase = SearchUseCase(provideSearchDataSource())

    /**
     * SearchRepository is built with no schedulers.
     */
    private fun provideSearchDataSource(): SearchDataSource = SearchRepository()

    fun provideUpdateFeedType(): UpdateFeedType =
            UpdateFeedType(providePublicationsNetworkGateway())

    fun provideDeletePublication(): DeletePublication =
            DeletePublication(providePublicationsNetworkGateway())

    fun providePostLikeChange(): ChangePostLike =
            ChangePostLike(providePublicationsNetworkGateway())

    fun provideCommentLikeChange(): ChangeCommentLike =
            ChangeCommentLike(providePublicationsNetworkGateway())

    /**
     * Presence status is updated through the users data source, not the publications gateway.
     */
    fun provideUpdatePresenceStatus(): UpdatePresenceStatus =
            UpdatePresenceStatus(provideUsersDataSource())

    fun provideFollowUser(context: Context): FollowUser =
            FollowUser(provideUsersDataSource())

    fun provideGetUserInfo(context: Context): GetUser =
            GetUser(provideUsersDataSource())

    fun provideGetPublication(): GetPublication =
            GetPublication(providePublicationsNetworkGateway())

    fun provideGetMoreComments(): GetMoreComments =
            GetMoreComments(providePublicationsNetworkGateway())

    fun provideGetPlainComment(): GetPlainComment =
            GetPlainComment(providePublicationsNetworkGateway())

    fun provideDeleteComment(): DeleteComment =
            DeleteComment(providePublicationsNetworkGateway())

    fun provideGetVotingDetails(): GetVotingDetails =
            GetVotingDetails(providePublicationsNetworkGateway())

    fun provideAddOldOption(): AddOldOption =
            AddOldOption(providePublicationsNetworkGateway())

    fun provideAddOption(): AddOption =
            AddOption(providePublicationsNetworkGateway())

    /**
     * Sending and editing a comment need the auth data source in addition to the publications
     * gateway. These are the only gateway-based publication use cases here that take a context.
     */
    fun provideAddPublicationComment(context: Context): SendPublicationComment =
            SendPublicationComment(providePublicationsNetworkGateway(), provideAuthDataSource(context))

    fun provideEditPublicationComment(context: Context): EditPublicationComment =
            EditPublicationComment(providePublicationsNetworkGateway(), provideAuthDataSource(context))

    /**
     * A new gateway per call, like every other publication use case.
     */
    fun provideChangePollVote(): ChangePollVote = ChangePollVote(providePublicationsNetworkGateway())

    /**
     * Public and uncached. Unlike the auth and files APIs, it is built without NetworkSettings,
     * from the schedulers alone.
     */
    fun providePublicationsNetworkGateway(): PublicationsNetworkGateway =
            PublicationsNetworkApi(rxSchedulers)

    /**
     * Edited posts and the post start request type go through the local publications data source,
     * not the network gateway.
     */
    fun provideGetEditedPost(context: Context): GetEditedPost =
            GetEditedPost(providePublicationsDataSource(context))

    fun provideSaveEditedPost(context: Context): SaveEditedPost =
            SaveEditedPost(providePublicationsDataSource(context))

    fun provideGetPostStartRequestType(context: Context): GetPostStartRequestType =
            GetPostStartRequestType(providePublicationsDataSource(context))

    fun provideSavePostStartRequestType(context: Context): SavePostStartRequestType =
            SavePostStartRequestType(providePublicationsDataSource(context))

    /**
     * Builds a new Gson on each call, from a GsonBuilder passed through
     * ThreeTenGsonAdapter.registerOffsetDateTime. The other repositories here get a plain Gson(),
     * so only this one uses that configuration. Logout, the edited-post use cases and the
     * start-request-type use cases each get their own repository instance.
     */
    fun providePublicationsDataSource(context: Context): PublicationsDataSource {
        val gson = ThreeTenGsonAdapter.registerOffsetDateTime(GsonBuilder()).create()
        return PublicationsRepository(context, gson, rxSchedulers)
    }

    /**
     * A new TopicsRepository per call, over the shared schedulers.
     */
    fun provideTopicsDataSource(): TopicsDataSource = TopicsRepository(rxSchedulers)

    fun provideAutocompleteTopicsUseCase(): AutocompleteTopicsUseCase =
            AutocompleteTopicsUseCase(provideTopicsDataSource())

    /**
     * provideWikiDataSource is declared further down; each call still builds a new WikiNetworkApi.
     */
    fun provideGetWiki(): GetWiki = GetWiki(provideWikiDataSource())

    /**
     * A new repository per call, given the caller's context. The get and save use cases for the
     * last chosen feed hold different objects.
     */
    fun provideLastChosenFeedSource(context: Context): LastChosenFeedSource =
            LastChosenFeedRepository(context, rxSchedulers)

    fun provideGetLastChosenFeed(context: Context): GetLastChosenFeed =
            GetLastChosenFeed(provideLastChosenFeedSource(context))

    fun provideSaveLastChosenFeed(context: Context): SaveLastChosenFeed =
            SaveLastChosenFeed(provideLastChosenFeedSource(context))

    /**
     * Public and uncached; it is built from the schedulers alone.
     */
    fun provideWikiDataSource(): WikiNetworkGateway = WikiNetworkApi(rxSchedulers)

    fun provideGroupAutoComplete(context: Context): GroupAutoComplete =
            GroupAutoComplete(provideGroupDataSource(context))

    /**
     * Private and uncached, so the two reward use cases hold different RewardRepository objects.
     */
    private fun provideRewardDataSource(): RewardsDataSource = RewardRepository(rxSchedulers)

    fun provideGetRewardsForSend(): GetRewardsForSend = GetRewardsForSend(provideRewardDataSource())

    fun provideGetReward(): GetRewardUseCase = GetRewardUseCase(provideRewardDataSource())

    /**
     * Needs the auth data source as well as the users source, unlike the following and follower
     * lookups below.
     */
    fun provideGetMyFollowingUsers(context: Context): GetMyFollowingUsers = GetMyFollowingUsers(
            provideUsersDataSource(),
            provideAuthDataSource(context))

    fun provideFollowingUsers(): GetFollowingUsers = GetFollowingUsers(
            provideUsersDataSource())

    fun provideFollowerUsers(): GetFollowerUsers = GetFollowerUsers(provideUsersDataSource())

    /**
     * Reading the count and observing it both use the cached notifications repository, so they
     * work on the same object.
     */
    fun provideGetUnreadNotificationsCount(context: Context): GetUnreadNotificationsCount = GetUnreadNotificationsCount(
            provideNotificationDataSource(context))

    fun provideObserveUnreadNotificationsCount(context: Context): ObserveUnreadNotificationsCount = ObserveUnreadNotificationsCount(
            provideNotificationDataSource(context))

    fun provideReadAllNotification(context: Context): ReadAllNotification = ReadAllNotification(
            provideNotificationDataSource(context))

    fun provideReadNotification(context: Context): ReadNotification = ReadNotification(
            provideNotificationDataSource(context))

    /**
     * Registration, unregistration and both registration-status use cases share the cached
     * notifications repository, so they work on the same object.
     */
    fun provideRegisterDeviceForPushNotification(context: Context): RegisterDeviceForPushNotification = RegisterDeviceForPushNotification(
            provideNotificationDataSource(context))

    fun provideUnRegisterDeviceForPushNotification(context: Context): UnregisterDeviceForPushNotification = UnregisterDeviceForPushNotification(
            provideNotificationDataSource(context))

    fun provideIsDeviceRegisteredForPushNotification(context: Context): IsDeviceRegisteredForPushNotification = IsDeviceRegisteredForPushNotification(
            provideNotificationDataSource(context))

    fun provideSetDeviceRegisteredStatusForPushNotification(context: Context): SetDeviceRegisteredStatusForPushNotification = SetDeviceRegisteredStatusForPushNotification(
            provideNotificationDataSource(context))

    /**
     * Get and Save for loaded docs receive different GroupsRepository instances built from their
     * own contexts.
     */
    fun provideGetLoadedDocsInFullscreen(context: Context): GetLoadedDocsInFullscreen = GetLoadedDocsInFullscreen(
            provideGroupDataSource(context))

    fun provideSaveLoadedDocsInFullscreen(context: Context): SaveLoadedDocsInFullscreen = SaveLoadedDocsInFullscreen(
            provideGroupDataSource(context))

    fun provideGetPostWithPlainText(): GetPublicationWithPlainText =
            GetPublicationWithPlainText(providePublicationsNetworkGateway())

    /**
     * Editing a publication and editing an announcement both go through a new publications network
     * API.
     */
    fun provideEditPublication(): EditPublication =
            EditPublication(providePublicationsNetworkGateway())

    fun provideEditAnnouncement(): EditAnnouncement =
            EditAnnouncement(providePublicationsNetworkGateway())

    fun provideCreateRepostPublication(): CreateRepostPublication =
            CreateRepostPublication(providePublicationsNetworkGateway())

    /**
     * A new FilesNetworkApi over the cached NetworkSettings, like the other file use cases.
     */
    fun provideGetTempFileLink(context: Context): GetTempFileLink =
            GetTempFileLink(provideFilesNetworkGateway(context))

    /**
     * Builds its data source through the public provideFeedbackDataSource, so callers can also get
     * that repository on its own.
     */
    fun provideFeedback(context: Context): SendFeedbackUseCase =
            SendFeedbackUseCase(provideFeedbackDataSource(context))

    fun provideFeedbackDataSource(context: Context): FeedbackDataSource =
            FeedbackRepository(context, rxSchedulers)

    /**
     * Password restore needs only a new auth gateway over the shared NetworkSettings.
     */
    fun provideRestorePassword(context: Context): RestorePassword =
            RestorePassword(provideAuthNetworkGateway(context))

    /**
     * Updating the phone goes through the users data source. The Start and Complete confirmation
     * steps below each get their own auth gateway instead.
     */
    fun provideUpdateMyPhone(context: Context): UpdateMyPhone =
            UpdateMyPhone(provideUsersDataSource())

    fun provideStartConfirmPhone(context: Context): StartConfirmPhone =
            StartConfirmPhone(provideAuthNetworkGateway(context))

    fun provideCompleteConfirmPhone(context: Context): CompleteConfirmPhone =
            CompleteConfirmPhone(provideAuthNetworkGateway(context))

    /**
     * Each call builds a new FilesNetworkApi for GetReferences, like the provide-prefixed file
     * providers.
     */
    fun getReferences(context: Context): GetReferences = GetReferences(provideFilesNetworkGateway(context))

    /**
     * A new publications network API per call, like the other feed loaders.
     */
    fun provideLoadNews(): LoadNews = LoadNews(providePublicationsNetworkGateway())
}
