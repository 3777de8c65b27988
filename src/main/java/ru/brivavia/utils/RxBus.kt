package ru.brivavia.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * An app-wide event bus. Subscribers get only the events sent after they subscribe; nothing is
 * replayed.
 */
class RxBus<T : Any> {

    /**
     * Serialized, because events are sent from the chat hub's threads as well as the main thread.
     */
    private val bus = PublishSubject.create<T>().toSerialized()

    fun send(event: T) {
        bus.onNext(event)
    }

    /**
     * Events that are instances of eventClass, subclasses included. They come typed as the bus's
     * own type, so callers cast them.
     */
    fun observeEvents(eventClass: Class<out T>): Observable<T> =
            bus.filter { eventClass.isInstance(it) }

}
