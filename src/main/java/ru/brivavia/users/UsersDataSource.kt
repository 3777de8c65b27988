/*
 * Declares the RxJava contract for user profile data: lookups and some updates emit their result
 * through Single, and updates that return nothing finish through Completable, so success and
 * errors both arrive through the stream.
 */
package ru.brivavia.users

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.base.DataPage
import ru.brivavia.group.GroupParticipants
import ru.brivavia.network.requests.complain.UserComplainReason
import ru.brivavia.network.response.Photolayer
import ru.brivavia.network.response.user.UserStatistics

interface UsersDataSource {
    /**
     * Each profile field is passed as a separate string, and only birthday may be null; the
     * updated User is emitted back.
     */
    fun updateMyUser(
        name: String, last_name: String, subdivision: String,
        position: String, birthday: String?, aboutme: String, hobby: String, region: String): Single<User>
    fun uploadMyUserAvatar(path: String): Completable
    fun updateMyPhone(phone: String): Single<User>
    fun downloadCV(userId: Long): Single<String>
    fun search(substring: String): Single<List<User>>
    /**
     * The page is nullable here and in getGroupParticipants, unlike getFollowers and getFollowing,
     * which require one.
     */
    fun getUsers (page: Int?): Single<DataPage<User>>
    fun getGroupParticipants (groupId: Long, page: Int?): Single<GroupParticipants>
    /**
     * Continues participant paging from a ready URL instead of the groupId and page number that
     * getGroupParticipants takes.
     */
    fun getMoreGroupParticipants (loadMoreUrl: String): Single<GroupParticipants>
    fun getUser(id: Long): Single<User>
    fun getBigUser(id: Long): Single<BigUser>

    fun getFollowers(userId: Long, page: Int): Single<DataPage<User>>
    fun getFollowing(userId: Long, page: Int): Single<DataPage<User>>
    fun followUser(userId: Long): Completable
    fun unFollowUser(userId: Long): Completable

    fun getUserStats(userId: Long): Single<UserStatistics>

    fun updateUniversities(universities: List<University>): Completable
    fun updateWorkplaces(workplaces: List<Work>): Completable

    /**
     * This is the only member whose return type is itself nullable, so callers must handle a null
     * Single as well as a failed one.
     */
    fun getApiUrl(): Single<String>?
    fun getUsersInstalledMessenger(): Single<List<User>>

    fun sendUserComplain(userId: Long, text: String, reason: UserComplainReason): Completable

    fun getAvailablePhotolayers(): Single<List<Photolayer>>
    fun saveSocialAccounts(accounts: List<Account>): Completable
    fun changeYearVisibility(yearVisibility: Boolean): Completable
    fun changePhoneVisibility(phoneVisibility: Boolean): Completable
    fun updateWorkPhone(workPhone: String): Completable
    fun updateLanguages(languages: String): Completable
    fun updatePresenceStatus(statusPresenceIcon: String, statusPresenceText: String): Completable
    fun setPhotolayer(photolayerId: String?): Completable
    fun markUserAsInvited(userId: Long): Completable
}
