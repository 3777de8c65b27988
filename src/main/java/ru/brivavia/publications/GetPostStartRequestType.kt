/*
 * Emits the Int from PublicationsDataSource.getPostStartRequestType; params is not read and may be
 * null.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPostStartRequestType(private val repository: PublicationsDataSource) : SingleUseCase<Int, Void?>() {

    override fun execute(params: Void?): Single<Int> {
        return repository.getPostStartRequestType()
    }

}
