/*
 * Maps network user responses into User and GroupParticipants models and implements
 * UsersDataSource over one Retrofit UserService. Every method passes a service call through
 * RestApi.prepareRequest. It then unwraps or converts the payload, often with the toModel
 * extensions or usersToPageMapper, or turns the call into a Completable that reports only success
 * or failure. Most chains subscribe on the injected io scheduler; getApiUrl uses the global
 * Schedulers.io instead, and markUserAsInvited sets none. Paged lists come back as a DataPage with
 * the server's hasMore flag, while group participants page through a server-supplied loadMoreUrl.
 */
package ru.brivavia.data.users

import org.threeten.bp.LocalDate
import ru.brivavia.Image
import ru.brivavia.group.GroupParticipants
import ru.brivavia.network.response.group.GroupParticipantsResponse
import ru.brivavia.network.response.user.UserResponse
import ru.brivavia.users.User
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.brivavia.base.DataPage
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.UserService
import ru.brivavia.network.requests.ChangeYearVisibilityRequest
import ru.brivavia.network.requests.SetPhoneVisibilityRequest
import ru.brivavia.network.requests.SetPhotolayerRequest
import ru.brivavia.network.requests.UpdateLanguageRequest
import ru.brivavia.network.requests.UpdatePresenceStatusRequest
import ru.brivavia.network.requests.UpdateUniversitiesRequest
import ru.brivavia.network.requests.UpdateWorkRequest
import ru.brivavia.network.requests.complain.UserComplainReason
import ru.brivavia.network.requests.complain.UserComplainRequest
import ru.brivavia.network.response.ApiUrl
import ru.brivavia.network.response.ListUsersResponse
import ru.brivavia.network.response.Photolayer
import ru.brivavia.network.response.user.AvailablePhotolayersResponse
import ru.brivavia.network.response.user.BigUserResponse
import ru.brivavia.network.response.user.UserStatistics
import ru.brivavia.network.response.user.UserStatisticsResponse
import ru.brivavia.users.Account
import ru.brivavia.users.BigUser
import ru.brivavia.users.University
import ru.brivavia.users.UsersDataSource
import ru.brivavia.users.Work

/**
 * Builds the domain User, filling gaps with fallbacks. Each avatar size falls back to a plain
 * photo URL: with thumbnail_url null and photo "p.jpg", the thumbnail becomes "p.jpg". The large
 * image tries photo_large_url, then photoX2, then photo. birth_date is parsed as an ISO date such
 * as "1990-05-17"; a malformed value throws from LocalDate.parse, and a null one gives a null
 * birthday.
 */
fun UserResponse.User.toModel() = User(
    id = id,
    login = login,
    isActive = is_active,
    avatar = Image(
        thumbnail_url ?: photo,
        thumbnail_x2_url ?: photoX2,
        photo_large_url ?: photoX2 ?: photo
    ),
    fullName = full_name,
    shortFullName = full_name_short,
    mainAlias = main_alias,
    birthday = birth_date?.let { LocalDate.parse(it) },
    reputation = User.Reputation(exp_points, exp_level),
    info = User.Info(
        about_me, education, hobby, workExperience = work_experience,
        subdivision = subdivision_title, roomLocation = room_location,
        position = position, region = region
    ),
    contacts = User.Contacts(
        email = contacts.email,
        telegram = contacts.telegram,
        facebook = contacts.facebook,
        vkontakte = contacts.vkontakte,
        linkedin = contacts.linkedin,
        phone_mobile = contacts.phone_mobile,
        phone_work = contacts.phone_work,
        skype = contacts.skype,
        twitter = contacts.twitter
    ),
    badges = badges?.map {
        // Each badge keeps its id, count and icon. A null badges list yields an empty list, as do
        // null allow or disallow lists for the edit settings below.
        User.Badge(it.id, it.count, it.icon)
    } ?: emptyList(),
    editSettings = User.EditSettings(allow_to_edit_fields ?: emptyList(), disallow_to_edit_fields ?: emptyList()),
    isFollowedByCurrentUser = is_followed_by_current_user,
    defaultFeedType = default_feed_type,
    canUploadVideo = can_upload_video,
    photoX2 = photoX2,
    photo = photo,
    photolayerUrl = photolayerUrl,
    presenceStatus = presenceStatus,
    presenceStatusIcon = presenceStatusIcon
)

/**
 * Converts every participant with User toModel and keeps loadMoreUrl, which the caller passes back
 * in GetGroupParticipants.Params to fetch the next page.
 */
fun GroupParticipantsResponse.toModel() = GroupParticipants(
    users = users.map { it.toModel() }, loadMoreUrl = loadMoreUrl
)

class UsersRepository(
    private val rxSchedulers: RxSchedulers
) : UsersDataSource {

    companion object {

        /**
         * Page requested by getUsers when the caller passes null, so a null page and page 1 fetch
         * the same data.
         */
        private const val START_PAGE = 1

        /**
         * Form-data part name under which uploadMyUserAvatar sends the avatar file.
         */
        private const val MULTIPART_BODY_NAME = "file"

        /**
         * Content type given to every avatar upload, whatever the file's actual format.
         */
        private val MEDIA_TYPE_IMAGE: MediaType = "image/jpeg".toMediaType()
    }

    // Single service instance shared by all methods here, created when the repository is
    // constructed.
    private val usersService: UserService =
        RestApi.createService(UserService::class.java)

    // Shared by getUsers, getFollowing and getFollowers: converts each user and copies the
    // response's hasMore flag, so callers know whether another page exists.
    private val usersToPageMapper: (ListUsersResponse) -> DataPage<User> = {
        DataPage(data = it.users.map { user -> user.toModel() }, hasMore = it.hasMore)
    }

    // Emits the statistics object carried inside the response, with no model conversion.
    override fun getUserStats(id: Long): Single<UserStatistics> =
        RestApi.prepareRequest(usersService.getStatsById(id))
            .map(UserStatisticsResponse::userStatistics)
            .subscribeOn(rxSchedulers.io)

    // toCompletable discards the response body, so only success or an error reaches the caller;
    // every method here ending in toCompletable behaves the same way.
    override fun updatePresenceStatus(icon: String, text: String): Completable =
        RestApi.prepareRequest(
            usersService
                .updatePresenceStatus(UpdatePresenceStatusRequest(presenceStatus = text, presenceStatusIcon = icon))
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    // The reason enum is sent as its value field, together with the user id and the free text.
    override fun sendUserComplain(id: Long, text: String, reason: UserComplainReason): Completable =
        RestApi.prepareRequest(
            usersService
                .sendUserComplain(UserComplainRequest(id, reason.value, text))
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    // Emits the data string of the response without further conversion.
    override fun downloadCV(userId: Long): Single<String> = RestApi
            .prepareRequest(request = usersService.downloadCV(userId))
            .subscribeOn(rxSchedulers.io)
            .map { it.data }

    // Here subscribeOn is applied to the raw service Single before RestApi.prepareRequest wraps
    // it, while most methods apply it to the prepared chain; changeYearVisibility does the same.
    override fun changePhoneVisibility(param: Boolean): Completable =
        RestApi.prepareRequest(
            usersService
                .setPhoneMobileVisible(SetPhoneVisibilityRequest(param))
                .subscribeOn(rxSchedulers.io)
        )
            .toCompletable()

    override fun changeYearVisibility(param: Boolean): Completable =
        RestApi.prepareRequest(
            usersService
                .setYearVisibility(ChangeYearVisibilityRequest(param))
                .subscribeOn(rxSchedulers.io)
        )
            .toCompletable()

    // Only the target user id is sent; unFollowUser below mirrors this call.
    override fun followUser(userId: Long): Completable =
        RestApi.prepareRequest(
            usersService
                .followUser(userId)
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    override fun unFollowUser(userId: Long): Completable =
        RestApi.prepareRequest(
            usersService
                .unFollowUser(userId)
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    // The languages travel as one string inside UpdateLanguageRequest. This method and the two
    // after it convert to Completable before setting the scheduler, which has the same effect as
    // the reverse order.
    override fun updateLanguages(languages: String): Completable =
        RestApi.prepareRequest(
            usersService
                .updateLanguages(UpdateLanguageRequest(languages))
        )
            .toCompletable()
            .subscribeOn(rxSchedulers.io)

    // The whole list is wrapped in one request object; updateWorkplaces does the same for
    // workplaces.
    override fun updateUniversities(list: List<University>): Completable =
        RestApi.prepareRequest(
            usersService
                .updateEducations(UpdateUniversitiesRequest(list))
        )
            .toCompletable()
            .subscribeOn(rxSchedulers.io)

    override fun updateWorkplaces(list: List<Work>): Completable =
        RestApi.prepareRequest(
            usersService
                .updateWorks(UpdateWorkRequest(list))
        )
            .toCompletable()
            .subscribeOn(rxSchedulers.io)

    // Unwraps the user field and converts it with UserResponse.User.toModel.
    override fun getUser(id: Long): Single<User> =
        RestApi.prepareRequest(usersService.getUser(id))
            .map { it.user.toModel() }
            .subscribeOn(rxSchedulers.io)

    // Unlike getUser, the BigUser is taken from the response as is, with no model conversion.
    override fun getBigUser(id: Long): Single<BigUser> =
        RestApi.prepareRequest(usersService.getBigUser(id))
            .map(BigUserResponse::user)
            .subscribeOn(rxSchedulers.io)

    // The Account list is handed to the service as is, with no request wrapper.
    override fun saveSocialAccounts(accounts: List<Account>): Completable =
        RestApi.prepareRequest(
            usersService
                .saveSocialAccounts(accounts)
        )
            .toCompletable()
            .subscribeOn(rxSchedulers.io)

    // A null page becomes START_PAGE; the result goes through usersToPageMapper to keep the
    // hasMore flag.
    override fun getUsers(page: Int?): Single<DataPage<User>> =
        RestApi.prepareRequest(
            usersService
                .getUsers(page = page ?: START_PAGE)
        )
            .map(usersToPageMapper)
            .subscribeOn(rxSchedulers.io)

    /**
     * The result holds only the converted users, with no paging flag.
     */
    override fun search(substring: String): Single<List<User>> =
        RestApi.prepareRequest(
            usersService
                .searchUsers(substring)
        )
            .map { it.users.map { user -> user.toModel() } }
            .subscribeOn(rxSchedulers.io)

    // page is passed through even when null; GetGroupParticipants always passes null here and uses
    // getMoreGroupParticipants for later pages.
    override fun getGroupParticipants(groupId: Long, page: Int?): Single<GroupParticipants> =
        RestApi.prepareRequest(
            usersService
                .getGroupParticipants(groupId, page)
        )
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    // Emits the response's photoLayers list as is.
    override fun getAvailablePhotolayers(): Single<List<Photolayer>> =
        RestApi.prepareRequest(usersService.getAvailablePhotolayers())
            .map(AvailablePhotolayersResponse::photoLayers)
            .subscribeOn(rxSchedulers.io)

    // A null id is wrapped in the request object unchanged.
    override fun setPhotolayer(id: String?): Completable =
        RestApi.prepareRequest(usersService.setPhotolayer(SetPhotolayerRequest(id)))
            .toCompletable()
            .subscribeOn(rxSchedulers.io)

    // Requests the server-supplied URL directly and converts the result like getGroupParticipants,
    // including the next loadMoreUrl.
    override fun getMoreGroupParticipants(loadMoreUrl: String): Single<GroupParticipants> =
        RestApi.prepareRequest(
            usersService
                .getMoreGroupParticipants(loadMoreUrl)
        )
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    // Uses the global Schedulers.io rather than the injected rxSchedulers, so replacing
    // rxSchedulers does not move this call; the data string is mapped after the scheduler is set.
    override fun getApiUrl(): Single<String> =
        RestApi.prepareRequest(
            usersService
                .getApiUrl()
        )
            .subscribeOn(Schedulers.io())
            .map(ApiUrl::data)

    // This chain applies no subscribeOn of its own, unlike the other methods here.
    override fun markUserAsInvited(userId: Long): Completable =
        RestApi.prepareRequest(
            usersService
                .inviteUser(userId)
        )
            .toCompletable()

    // Each field is passed to the service by position in the declared order, and a null birthday
    // is passed through. The updated user in the response is converted with toModel.
    override fun updateMyUser(
        fullName: String,
        lastName: String,
        subdivision: String,
        position: String,
        birthday: String?,
        about: String,
        hobby: String,
        region: String
    ): Single<User> = RestApi.prepareRequest(
        usersService.updateMyUser(
            fullName,
            lastName,
            subdivision,
            position,
            birthday,
            about,
            hobby,
            region
        )
    )
        .map { it.user.toModel() }
        .subscribeOn(rxSchedulers.io)

    // Unlike updateWorkPhone, this update emits the changed user, converted with toModel.
    override fun updateMyPhone(phone: String): Single<User> =
        RestApi.prepareRequest(
            usersService
                .updateMyPhone(phone)
        )
            .map { it.user.toModel() }
            .subscribeOn(rxSchedulers.io)

    override fun updateWorkPhone(phone: String): Completable =
        RestApi.prepareRequest(
            usersService
                .updateWorkPhone(phone)
        )
            .toCompletable()
            .subscribeOn(rxSchedulers.io)

    // fromCallable defers building the multipart body until subscription, so it runs on the
    // scheduler chosen by subscribeOn rather than on the caller's thread.
    override fun uploadMyUserAvatar(filePath: String): Completable =
        RestApi.prepareRequest(
            Single
                .fromCallable {
                    // The file is read only when OkHttp writes the body, so a missing file shows
                    // up as an error during the upload rather than here.
                    val file =
                        File(filePath)
                    val fileRequestBody =
                        file
                            .asRequestBody(
                                MEDIA_TYPE_IMAGE
                            )
                    // Builds a form-data body with one part named by MULTIPART_BODY_NAME, carrying
                    // the file's own name and the JPEG body.
                    MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart(
                            MULTIPART_BODY_NAME,
                            file.name,
                            fileRequestBody
                        )
                    }.build()
                }
                .flatMap { usersService.updateMyUserAvatar(it) }
        )
            .subscribeOn(rxSchedulers.io)
            .toCompletable()

    // page has no default here, unlike getUsers; the result goes through usersToPageMapper, just
    // as in getFollowers.
    override fun getFollowing(userId: Long, page: Int): Single<DataPage<User>> =
        RestApi.prepareRequest(
            usersService
                .getFollowing(userId, page)
        )
            .map(usersToPageMapper)
            .subscribeOn(rxSchedulers.io)

    override fun getFollowers(userId: Long, page: Int): Single<DataPage<User>> =
        RestApi.prepareRequest(
            usersService
                .getFollowers(userId, page)
        )
            .map(usersToPageMapper)
            .subscribeOn(rxSchedulers.io)

    // Converts each user as search does, with no paging flag in the result.
    override fun getUsersInstalledMessenger(): Single<List<User>> =
        RestApi.prepareRequest(
            usersService
                .getUsersInstalledMessenger()
        )
            .map { it.users.map { user -> user.toModel() } }
            .subscribeOn(rxSchedulers.io)
}
