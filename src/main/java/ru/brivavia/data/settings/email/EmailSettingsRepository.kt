/*
 * Loads and saves the user's email notification settings through a Retrofit service created once
 * per repository. Both calls pass through RestApi.prepareRequest. Reading unwraps the response's
 * data field.
 */
package ru.brivavia.data.settings.email

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.network.RestApi
import ru.brivavia.settings.email.AllEmailSettings
import ru.brivavia.settings.email.EmailSettingsDataSource

class EmailSettingsRepository : EmailSettingsDataSource {

    private val emailSettingsService = RestApi.createService(
        EmailSettingsService::class.java
    )

    override fun getAllSettings(): Single<AllEmailSettings> =
        RestApi.prepareRequest(
            emailSettingsService.getEmailSettings()
        ).map {
            it.data
        }

    /**
     * Completable.fromSingle drops the BaseResponse and completes on success, and an error from
     * the prepared request reaches the subscriber.
     */
    override fun setAllSettings(allSettings: AllEmailSettings): Completable =
        Completable.fromSingle(
            RestApi.prepareRequest(emailSettingsService.setEmailSettings(allSettings))
        )
}
