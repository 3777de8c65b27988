/*
 * Lets presenters add Rx subscriptions with += and disposes them all on stop.
 */
package ru.brivavia.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class SubscriptionsPresenter : BasePresenter {

    protected val subscriptions = CompositeDisposable()

    operator infix fun CompositeDisposable.plusAssign(subscription: Disposable) {
        add(subscription)
    }

    /**
     * clear disposes the subscriptions but, unlike dispose, still accepts later additions.
     */
    override fun stop() = subscriptions.clear()
}
