/*
 * Emits whatever post PublicationsDataSource.getEditedPost supplies; params is not read and may be
 * null.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetEditedPost(private val publicationsDataSource: PublicationsDataSource) : SingleUseCase<Post, Void?>() {

    override fun execute(params: Void?): Single<Post> {
        return publicationsDataSource.getEditedPost()
    }

}
