/*
 * Use case whose result is an RxJava Observable stream of T.
 */
package ru.brivavia.base

import io.reactivex.Observable

abstract class ObservableUseCase<T, InputT> : UseCase<Observable<T>, InputT> {
    override abstract fun execute(params: InputT): Observable<T>
}
