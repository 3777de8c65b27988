/*
 * Use case that hands a post to the data source to save and passes back its Long result.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class SaveEditedPost constructor(private val publicationsDataSource: PublicationsDataSource)
    : SingleUseCase<Long, SaveEditedPost.Params>() {

    override fun execute(params: Params): Single<Long> {
        return publicationsDataSource.saveEditedPost(params.post)
    }

    class Params(val post: Post)
}
