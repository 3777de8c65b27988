/*
 * Keeps one edited Post as JSON and one integer start request type in the app's default
 * SharedPreferences, wrapping each read and write in an Rx Single or Completable. Saving a post
 * replaces the previous one. Reads subscribe on the computation scheduler, while writes run on
 * whatever thread subscribes.
 */
package ru.brivavia.data.publications

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.publications.Post
import ru.brivavia.publications.PublicationsDataSource

@Suppress("DEPRECATION")
class PublicationsRepository (
        context: Context,
        private val gson: Gson,
        private val rxSchedulers: RxSchedulers)
    : PublicationsDataSource {

    private val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

    override fun saveEditedPost(post: Post): Single<Long> =
            Single.fromCallable {
                prefs.edit()
                        .putString(PUBLICATION, gson.toJson(post))
                        .commit()
                // The post's own id is emitted once commit has written synchronously; commit's
                // boolean result is discarded.
                post.id
            }

    override fun getEditedPost(): Single<Post> =
            Single.fromCallable {
                // If no post was saved, the stored string is null, Gson yields null, and the
                // Single signals an error instead of a post.
                gson.fromJson(prefs.getString(PUBLICATION, null), Post::class.java)
            }.subscribeOn(rxSchedulers.computation)

    override fun getPostStartRequestType(): Single<Int> =
            Single.fromCallable {
                prefs.getInt(PUBLICATION_START_TYPE, DEFAULT_START_TYPE)
            }.subscribeOn(rxSchedulers.computation)

    override fun savePostStartRequestType(publicationsType: Int?): Completable =
            Completable.fromCallable {
                prefs.edit()
                        .putInt(PUBLICATION_START_TYPE, publicationsType ?: DEFAULT_START_TYPE)
                        .commit()
            }

    private companion object {
        @Deprecated("fun getPostsStartType")
        const val DEFAULT_START_TYPE: Int = -1
        @Deprecated("fun getEditedPost, fun saveEditedPost")
        const val PUBLICATION: String = "Repository.Publication.Saved"
        @Deprecated("fun getPostStartRequestType, fun savePostStartRequestType")
        const val PUBLICATION_START_TYPE: String = "Repository.Publication_start_type"
    }
}
