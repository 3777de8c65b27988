/*
 * Use case whose result is a single RxJava Single value of T.
 */
package ru.brivavia.base

import io.reactivex.Single

abstract class SingleUseCase<T, InputT> : UseCase<Single<T>, InputT> {
    override abstract fun execute(params: InputT): Single<T>
}
