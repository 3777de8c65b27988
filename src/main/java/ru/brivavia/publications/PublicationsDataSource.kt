/*
 * Contract for locally kept publication state: an edited post, which is saved for a Long result,
 * and a stored start request type.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import io.reactivex.Single

interface PublicationsDataSource {
    fun getEditedPost(): Single<Post>
    fun saveEditedPost(post: Post): Single<Long>
    fun getPostStartRequestType(): Single<Int>
    fun savePostStartRequestType(publicationsType: Int?): Completable
}
