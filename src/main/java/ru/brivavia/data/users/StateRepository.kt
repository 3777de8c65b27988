/*
 * Fetches the current State from the server and caches it as JSON in SharedPreferences, so
 * getOfflineState can later return the last stored copy without the network. Only getState writes
 * that cache, so it must succeed at least once before the offline read finds anything.
 * downloadState runs getState just for this caching side effect and drops the value.
 */
package ru.brivavia.data.users

import android.content.SharedPreferences
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.StateService
import ru.brivavia.users.State
import ru.brivavia.users.StateDataSource

class StateRepository(
        private val sharedPreferences: SharedPreferences,
        private val rxSchedulers: RxSchedulers
) : StateDataSource {

    private val stateService = RestApi.createService(StateService::class.java)

    override fun getState(): Single<State> =
            RestApi.prepareRequest(stateService.getState())
                    .subscribeOn(rxSchedulers.io)
                    .map { it.data }
                    .map {
                        // commit writes synchronously inside the stream, so the cache is updated
                        // before the state is passed on to the subscriber.
                        sharedPreferences.edit().putString(EXTRA_STATE, Gson().toJson(it)).commit()
                        it
                    }

    override fun getOfflineState(): Single<State> {
        // The preferences are read and parsed when this method is called, not when the returned
        // Single is subscribed.
        val string = sharedPreferences.getString(EXTRA_STATE, null)
        val mappedValue = when (string == null) {
            true -> null
            false -> Gson().fromJson(string, State::class.java)
        }
        return Single.fromCallable {
            mappedValue
        }
    }

    /**
     * Subscribing runs the full getState chain, including the cache write, and completes once it
     * emits.
     */
    override fun downloadState(): Completable = Completable.fromSingle(getState())

    companion object {
        const val EXTRA_STATE = "extra_state"
    }
}
