/*
 * A use case with no parameters that returns State from StateDataSource.getState as a Single.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetState(private val stateDataSource: StateDataSource) : SingleUseCase<State, Void?>() {

    override fun execute(params: Void?): Single<State> = stateDataSource.getState()
}
