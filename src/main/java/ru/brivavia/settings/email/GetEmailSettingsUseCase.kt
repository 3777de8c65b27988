/*
 * Fetches the full email settings from the data source. It takes no input, so params is ignored
 * and may be null.
 */
package ru.brivavia.settings.email

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetEmailSettingsUseCase(
        private val settingsDataSource: EmailSettingsDataSource
) : SingleUseCase<AllEmailSettings, Void?>() {
    override fun execute(params: Void?): Single<AllEmailSettings> {
        return settingsDataSource.getAllSettings()
    }
}
