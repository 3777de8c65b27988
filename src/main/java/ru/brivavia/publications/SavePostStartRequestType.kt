/*
 * Use case that stores the start request type through the data source.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SavePostStartRequestType (private val repository: PublicationsDataSource) : CompletableUseCase<SavePostStartRequestType.Params>() {
    override fun execute(params: Params): Completable {
        return repository.savePostStartRequestType(params.publicationsType)
    }

    /**
     * The type is a non-null Int here, so although the data source accepts null, this use case
     * cannot store null.
     */
    class Params(val publicationsType: Int)
}
