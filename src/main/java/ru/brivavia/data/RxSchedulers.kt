/*
 * Supplies the RxJava schedulers that repositories use for blocking I/O and for CPU-bound work.
 */
package ru.brivavia.data

import io.reactivex.Scheduler

interface RxSchedulers {
	val io: Scheduler
	val computation: Scheduler
}
