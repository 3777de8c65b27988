/*
 * Single use case returning a DataPage, with page-numbered parameters.
 */
package ru.brivavia.base

abstract class PagedSingleUseCase<T, P : PagedSingleUseCase.Params> : SingleUseCase<DataPage<T>, P>() {
    /**
     * Pages start at 1 unless a subclass passes another number.
     */
    open class Params(val page: Int = 1)
}
