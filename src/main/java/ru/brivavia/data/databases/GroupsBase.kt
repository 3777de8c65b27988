/*
 * Keeps groups in a Paper book whose name comes from the constructor, with one entry per group
 * under its id. Saves write each group in list order, and a later group with the same id replaces
 * the earlier one. getResponse reads back only the highest ids. completeDestroy clears the two
 * known books, KEY_MY and KEY_ALL, whatever key this instance was built with.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.group.Group
import timber.log.Timber

class GroupsBase(key: String) : DatabasesDataSource {

    private val book: Book = Paper.book(key)

    // Returns at most READING_LIMIT of the last stored groups, newest first
    fun getResponse(): Single<List<Group>> = Single.fromCallable {
        // Keys are group ids with no "_", so split keeps the whole id. The sort is by number: "9"
        // comes before "10".
        val allKeys = book.allKeys.sortedWith(compareBy<String>({ it.split("_")[0].toLongOrNull() }, { it }))
        // Example: with 14 keys and a limit of 10, downIndex is 4, so keys 4 to 13 are read. With
        // 7 keys it is 0 and all are read.
        val downIndex = if (allKeys.size <= READING_LIMIT) {
            0
        } else allKeys.size - READING_LIMIT

        val groups = ArrayList<Group>()
        for (i in downIndex until allKeys.size) {
            val key = allKeys[i]
            groups.add(book.read<Group>(key))
        }
        // Keys were read in ascending order, so reversing puts the largest id first.
        groups.reverse()
        groups.toList()
    }

    fun saveResponse(groups: List<Group>): Completable {
        Timber.i("Saving groups response")
        return Completable
            .fromCallable {
                for (i in groups.indices) {
                    saveSingleGroup(groups[i])
                }
            }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun saveSingleGroup(group: Group) {
        book.write(group.id.toString(), group)
    }

    fun saveGroup(group: Group): Completable {
        Timber.i("Saved single notification")
        return Completable
            .fromCallable {
                saveSingleGroup(group)
            }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
    }

    override fun isContentAvailable() = book.allKeys.isNotEmpty()

    override fun completeDestroy(): Completable = Completable
        .fromCallable {
            Paper.book(KEY_MY).destroy()
            Paper.book(KEY_ALL).destroy()
        }

    companion object {

        const val KEY_MY = "GROUPS_MY"
        const val KEY_ALL = "GROUPS_ALL"

        const val READING_LIMIT = 10
    }

}
