/*
 * Loads all notification settings by handing back the data source's Single directly, with no
 * parameters needed.
 */
package ru.brivavia.settings.push

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetAllSettingsUseCase(
    val settingsDataSource: SettingsDataSource
) : SingleUseCase<AllSettings, Void?>() {

    override fun execute(params: Void?): Single<AllSettings> {
        return settingsDataSource.getAllSettings()
    }

}
