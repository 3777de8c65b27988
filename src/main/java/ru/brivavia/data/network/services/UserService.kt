package ru.brivavia.data.network.services

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import ru.brivavia.network.requests.ChangeYearVisibilityRequest
import ru.brivavia.network.requests.SetPhoneVisibilityRequest
import ru.brivavia.network.requests.SetPhotolayerRequest
import ru.brivavia.network.requests.UpdateLanguageRequest
import ru.brivavia.network.requests.UpdatePresenceStatusRequest
import ru.brivavia.network.requests.UpdateUniversitiesRequest
import ru.brivavia.network.requests.UpdateWorkRequest
import ru.brivavia.network.requests.complain.UserComplainRequest
import ru.brivavia.network.response.ApiUrl
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.ListUsersResponse
import ru.brivavia.network.response.ResumeResponse
import ru.brivavia.network.response.group.GroupParticipantsResponse
import ru.brivavia.network.response.user.AvailablePhotolayersResponse
import ru.brivavia.network.response.user.BigUserResponse
import ru.brivavia.network.response.user.UserResponse
import ru.brivavia.network.response.user.UserStatisticsResponse
import ru.brivavia.users.Account

interface UserService {
    companion object {
        /**
         * This is the default app_name for getUsersInstalledMessenger. Kotlin fills it in at the
         * call site when the argument is omitted, so the form field is always present.
         */
        private const val MESSENGER_APP_NAME = "Messenger"
    }

    /**
     * Получение подробной информации о пользователе
     *
     * @param userId Id пользователя
     *
     * @return BigUserResponse Подробная информация о пользователе
     */
    @GET("apigateway/api/users/profile")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getBigUser(@Query("id") userId: Long): Single<BigUserResponse>

    /**
     * Получение краткой информации о пользователе
     *
     * @param userId Id пользователя
     *
     * @return UserResponse Краткая информация о пользователе
     */
    @GET("api/v3/users/by_id/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUser(@Path("userId") userId: Long): Single<UserResponse>

    /**
     * Получение статистики профиля
     *
     * @param id Id пользователя
     *
     * @return UserStatisticsResponse Статистика профиля
     */
    @GET("api/v2/users/stats_by_id")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getStatsById(@Query("id") id: Long): Single<UserStatisticsResponse>

    /**
     * Обновление данных о своём профиле
     *
     * @param fullName Имя
     * @param lastName Фамилия
     * @param subdivision Подразделение
     * @param position Должность
     * @param birthday Дата рождения
     * @param about О себе
     * @param hobby Хобби
     * @param region Регион
     *
     * @return UserResponse Информация о своём профиле
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_user")
    fun updateMyUser(
            @Field("first_name") fullName: String,
            @Field("last_name") lastName: String,
            @Field("subdivision") subdivision: String,
            @Field("position") position: String,
            @Field("date_Of_Birth") birthday: String?,
            @Field("about_Me") about: String,
            @Field("hobby") hobby: String,
            @Field("region") region: String
    ): Single<UserResponse>

    /**
     * Обновление данных о своём профиле: дата рождения
     *
     * @param birthday Дата рождения
     *
     * @return UserResponse Информация о своём профиле
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_user")
    fun updateBirthdat(@Field("date_Of_Birth") birthday: String): Single<UserResponse>

    /**
     * Обновление данных о своём профиле: мобильный телефон
     *
     * @param phoneMobile Мобильный телефон
     *
     * @return UserResponse Информация о своём профиле
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_user")
    fun updateMyPhone(@Field("phone_mobile") phoneMobile: String): Single<UserResponse>

    /**
     * Обновление данных о своём профиле: рабочий телефон
     *
     * @param phoneWork Рабочий телефон
     *
     * @return UserResponse Информация о своём профиле
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_user")
    fun updateWorkPhone(@Field("phone_work") phoneWork: String): Single<UserResponse>

    /**
     * Обновление аватара
     *
     * @param body Тело запроса с фото
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/users/upload_photo")
    fun updateMyUserAvatar(@Body body: RequestBody): Single<BaseResponse>

    /**
     * Обновление языков в профиле
     *
     * @param body Информация о языках
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/profile/languages")
    fun updateLanguages(@Body body: UpdateLanguageRequest): Single<BaseResponse>

    /**
     * Обновление мест работы
     *
     * @param body Информация о местах работы
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/profile/works")
    fun updateWorks(@Body body: UpdateWorkRequest): Single<BaseResponse>

    /**
     * Обновление учебных заведений
     *
     * @param body Информация об учебных заведениях
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/profile/educations")
    fun updateEducations(@Body body: UpdateUniversitiesRequest): Single<BaseResponse>

    /**
     * Получение URL API чата
     *
     * @return ApiUrl
     */
    @GET("api/v3/settings/chat_api_url")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getApiUrl(): Single<ApiUrl>

    /**
     * Список контактов
     *
     * @param page Паджинация
     *
     * @return ListUsersResponse Список пользователей
     */
    @GET("api/privatemessages/contacts")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getContacts(@Query("page") page: Int?): Single<ListUsersResponse>

    /**
     * Получение краткой информации о участниках группы
     *
     * @param groupId Id группы
     * @param page Паджинация
     *
     * @return GroupParticipantsResponse Краткая информация о участниках группы
     */
    @GET("api/v2/users/by_group/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getGroupParticipants(
            @Path("id") groupId: Long,
            @Query("page") page: Int?
    ): Single<GroupParticipantsResponse>

    /**
     * Получаем список пользователей, на которых подписан пользователь
     *
     * @param userId Id пользователя
     * @param page Паджинация
     * @return ListUsersResponse Список пользователей
     */
    @GET("api/v2/users/following/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getFollowing(
            @Path("userId") userId: Long,
            @Query("page") page: Int
    ): Single<ListUsersResponse>

    /**
     * Получаем список пользователей, которые подписаны на пользователя
     *
     * @param userId Id пользователя
     * @param page Паджинация
     * @return ListUsersResponse Список пользователей
     */
    @GET("api/v2/users/followers/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getFollowers(
            @Path("userId") userId: Long,
            @Query("page") page: Int
    ): Single<ListUsersResponse>

    /**
     * Поиск пользователей для начала чатов
     *
     * @param query Строка поиска
     *
     * @return ListUsersResponse Список пользователей
     */
    @GET("api/privatemessages/contacts_autocomplete")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun searchContact(@Query("search_text") query: String): Single<ListUsersResponse>

    /**
     * Список всех сотрудников
     *
     * @param page Паджинация
     *
     * @return ListUsersResponse Список пользователей
     */
    @GET("api/v2/users/all")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUsers(@Query("page") page: Int): Single<ListUsersResponse>

    /**
     * Поиск пользователей
     *
     * @param searchText Строка поиска
     *
     * @return ListUsersResponse Список пользователей
     */
    @GET("api/v2/users/autocomplete")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun searchUsers(@Query("search_text") searchText: String): Single<ListUsersResponse>

    /**
     * Подписаться на пользователя
     *
     * @param userId Id пользователя
     *
     * @return BaseResponse
     */
    @GET("api/v2/users/follow/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun followUser(@Path("id") userId: Long): Single<BaseResponse>

    /**
     * Отменить подписку на пользователя
     *
     * @param userId Id пользователя
     *
     * @return BaseResponse
     */
    @GET("api/v2/users/unfollow/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun unFollowUser(@Path("id") userId: Long): Single<BaseResponse>

    /**
     * Загрузка резюме
     *
     * @param userId Id пользователя
     *
     * @return ResumeResponse
     */
    @GET("apigateway/api/users/cv")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun downloadCV(@Query("id") userId: Long): Single<ResumeResponse>

    /**
     * Пригласить пользователя
     *
     * @param userId Id пользователя
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/invite_user")
    fun inviteUser(@Query("user_id") userId: Long): Single<BaseResponse>

    /**
     * Получить список пользователей
     *
     * @param url URL с postfix для подгрузки новой страницы пользователей
     *
     * @return ListUsersResponse Список пользователей
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUsers(@Url url: String): Single<ListUsersResponse>

    /**
     * Получить следующую страницу участников группы
     *
     * @param url URL с postfix для подгрузки участников группы
     *
     * @return GroupParticipantsResponse
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreGroupParticipants(@Url url: String): Single<GroupParticipantsResponse>

    /**
     * Получить краткую информацию о пользователях по их ID
     *
     * @param ids List ID's
     *
     * @return ListUsersResponse Краткая информация о пользователях
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/users/by_ids")
    fun getUsers(@Query("ids") ids: List<Long>): Single<ListUsersResponse>

    /**
     * Получить список пользователей, использующих мессенджер
     *
     * @param appName Название приложения
     *
     * @return ListUsersResponse Краткая информация о пользователях
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/get_users_installed_app")
    fun getUsersInstalledMessenger(@Field("app_name") appName: String = MESSENGER_APP_NAME): Single<ListUsersResponse>

    /**
     * Устанавливает статус присутствия
     *
     * @param param Запрос на смену статуса присутствия
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_presence_status")
    fun updatePresenceStatus(@Body param: UpdatePresenceStatusRequest): Single<BaseResponse>

    /**
     * Отправить жалобу
     *
     * @param param Жалоба на пользователя
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/complain")
    fun sendUserComplain(@Body param: UserComplainRequest): Single<BaseResponse>

    /**
     * Получить список всех возможных фотослоев
     */
    @GET("api/v3/users/photo_layers")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getAvailablePhotolayers(): Single<AvailablePhotolayersResponse>

    /**
     * Добавить/убрать фотослой
     *
     * @param param Запрос на установку фотослоя
     *
     * @return UserResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/set_photo_layer")
    fun setPhotolayer(@Body param: SetPhotolayerRequest): Single<UserResponse>

    /**
     * Скрыть год рождения
     *
     * @param param Видимость года рождения
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/profile/hide_year_birth")
    fun setYearVisibility(@Body param: ChangeYearVisibilityRequest): Single<BaseResponse>

    /**
     * Установить видимость номера мобильного телефона
     *
     * @param param Видимость номера
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/settings/set_phone_mobile_visible")
    fun setPhoneMobileVisible(@Body param: SetPhoneVisibilityRequest): Single<BaseResponse>

    /**
     * Сохранение данных об аккаунтах пользователя в социальных сетях
     *
     * @param things Аккаунты в социальных сетях
     *
     * @return BaseResponse
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/profile/accounts")
    fun saveSocialAccounts(@Body things: List<Account>): Single<BaseResponse>
}
