/*
 * Caches posts per feed. The book named type plus id holds posts keyed by creation time and
 * author, while the book named type alone records each id as a key. completeDestroy relies on that
 * record, walking all five category books to find and destroy every per-id book. Reads return the
 * last READING_LIMIT keys in sorted order, newest first, with no next-page link, and writes run on
 * the io scheduler.
 */
package ru.brivavia.data.databases

import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.publications.Post
import ru.brivavia.publications.PostsData
import timber.log.Timber

class PublicationsBase(

    val type: String,
    val id: String? = null

) : DatabasesDataSource {

    /**
     * A null id is concatenated as the text "null".
     */
    private val book = Paper.book(type + id)
    private val publications = Paper.book(type)

    init {

        try {
            // The key is the id, and completeDestroy uses it to rebuild the per-id book name. A
            // failed write is only logged, so construction still succeeds.
            publications.write(id, id)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object {

        const val READING_LIMIT = 10

        const val KEY_MAIN_PUBLICATIONS = "KEY_MAIN_PUBLICATIONS"
        const val KEY_USER_PUBLICATIONS = "KEY_USER_PUBLICATIONS"
        const val KEY_GROUP_PUBLICATIONS = "KEY_GROUP_PUBLICATIONS"
        const val KEY_TOPICS_PUBLICATIONS = "KEY_TOPICS_PUBLICATIONS"
        const val KEY_NEWS_PUBLICATIONS = "KEY_NEWS_PUBLICATIONS"

        val KEYS = listOf(

            KEY_MAIN_PUBLICATIONS,
            KEY_USER_PUBLICATIONS,
            KEY_GROUP_PUBLICATIONS,
            KEY_TOPICS_PUBLICATIONS,
            KEY_NEWS_PUBLICATIONS
        )
    }


    fun getPublicationsResponse(): Single<PostsData> {

        return Single.fromCallable {

            var keys = book.allKeys

            keys = keys.sortedBy {
                // The createdAt prefix is compared as text, not parsed as a number. sortedBy is
                // stable, so keys with equal prefixes keep their allKeys order.
                it.split("_")[0]
            }

            // Only the last READING_LIMIT entries are read, returned newest first
            val downIndex = if (keys.size <= READING_LIMIT) 0 else keys.size - READING_LIMIT

            val array = arrayListOf<Post>()

            for (i in downIndex until keys.size) {

                array.add(book.read(keys[i]))
            }

            array.reverse()

            // Cached posts come back without a next page, since only posts are stored.
            val list = PostsData(

                posts = array,
                loadMoreUrl = null
            )

            return@fromCallable list
        }
    }


    fun savePublicationsResponse(messages: PostsData): Completable {

        Timber.i("Saving publications response")

        return Completable.fromCallable {

            // A null posts list writes nothing and the Completable still completes.
            messages.posts?.let {

                it.indices.forEach { index ->
                    saveSinglePublication(it[index])
                }

            }
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    fun savePublication(model: Post): Completable {

        Timber.i("Saved single publication")

        return Completable.fromCallable {

            saveSinglePublication(model)

        }.observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
    }

    fun saveSinglePublication(model: Post) {

        // Two posts by one author with the same createdAt share a key, so the later one overwrites
        // the earlier.
        val key = model.createdAt.toString() + "_" + model.author.id

        book.write(key, model)
    }

    override fun isContentAvailable() = book.allKeys.size > 0

    override fun completeDestroy(): Completable = Completable.fromCallable {

        for (category in KEYS) {

            val keys = Paper.book(category).allKeys

            keys.forEach {

                Timber.i("Clearing $it in $category")

                // The book name is category plus the registered id, matching the name the
                // constructor gave the per-id book.
                Paper.book(category + it).destroy()
            }
        }
    }

}
