package ru.brivavia.utils.rx

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import ru.brivavia.data.RxSchedulers

/**
 * The schedulers repositories run on in the app: RxJava's shared io and computation pools.
 */
class RxSchedulersProvider : RxSchedulers {
    override val io: Scheduler
        get() = Schedulers.io()
    override val computation: Scheduler
        get() = Schedulers.computation()
}
