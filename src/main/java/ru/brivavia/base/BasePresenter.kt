package ru.brivavia.base

/**
 * A screen's presenter: start when the view is ready, stop when it goes away.
 */
interface BasePresenter {
    fun start()
    fun stop()
}
