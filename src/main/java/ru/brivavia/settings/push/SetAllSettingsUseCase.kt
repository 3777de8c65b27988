/*
 * Saves notification settings: execute turns Params into one AllSettings value and returns the
 * data source's Completable, which does the write when subscribed.
 */
package ru.brivavia.settings.push

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SetAllSettingsUseCase(
    val settingsDataSource: SettingsDataSource
) : CompletableUseCase<SetAllSettingsUseCase.Params> () {

    class Params(
        val isPushEnabled: Boolean,
        val isVibrationEnabled: Boolean,
        val isSoundEnabled: Boolean,
        val isLEDEnabled: Boolean,
        val blockedChatsForNotifications: Set<String>
    )

    /**
     * Fields are passed in the same order as the AllSettings constructor, so the Boolean flags
     * must not be swapped.
     */
    override fun execute(params: Params): Completable {
        return settingsDataSource.setAllSettings(
            AllSettings(
                params.isPushEnabled,
                params.isVibrationEnabled,
                params.isSoundEnabled,
                params.isLEDEnabled,
                params.blockedChatsForNotifications
            )
        )
    }

}
