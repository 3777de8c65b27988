/*
 * Stores only the users list of a ListUsersResponse, under a single key in a book that has the
 * same name. Reading rebuilds a response around that list, while the static completeDestroy wipes
 * the book without needing an instance.
 */
package ru.brivavia.data.databases

import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.network.response.ListUsersResponse
import timber.log.Timber

class PeopleBase {

    private val book = Paper.book(KEY_PEOPLE)

    companion object {

        private const val KEY_PEOPLE = "people"

        fun completeDestroy(): Completable = Completable.fromCallable {

            Paper.book(KEY_PEOPLE).destroy()
        }

    }


    fun getPeopleResponse(): Single<ListUsersResponse> {

        Timber.i("Loading chats from people")

        return Single.fromCallable {

            // Runs on the subscribing thread, because no scheduler is set, unlike
            // savePeopleResponse.
            val people = ListUsersResponse(

                book.read(KEY_PEOPLE)
            )

            // The status is set here because it is not stored, and only the users list is kept.
            people.status = "ok"

            return@fromCallable people
        }
    }

    fun savePeopleResponse(people: ListUsersResponse): Completable {

        Timber.i("Saving chats response")

        return Completable.fromCallable {

            val users = people.users

            book.write(KEY_PEOPLE, users)

        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }


    /**
     * True once savePeopleResponse has written its single key.
     */
    fun arePeopleAvailable() = book.allKeys.size > 0
}
