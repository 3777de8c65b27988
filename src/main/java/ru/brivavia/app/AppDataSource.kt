/*
 * Contract that loads an App by its string alias id.
 */
package ru.brivavia.app

import io.reactivex.Single
import ru.brivavia.network.response.app.App

interface AppDataSource {
    fun getAppByAlias(id: String): Single<App>
}
