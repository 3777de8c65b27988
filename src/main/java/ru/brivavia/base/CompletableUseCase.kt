package ru.brivavia.base

import io.reactivex.Completable

/**
 * Fixes the use case output to a Completable. T may be nullable, for use cases that take no
 * params (Void?).
 */
abstract class CompletableUseCase<T> : UseCase<Completable, T> {
    abstract override fun execute(params: T): Completable
}
