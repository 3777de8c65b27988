package ru.brivavia.base

import io.reactivex.Completable

/**
 * T : Any keeps params non-null.
 */
abstract class CompletableUseCase<T : Any> : UseCase<Completable, T> {
    abstract fun execute(params: T): Completable
}
