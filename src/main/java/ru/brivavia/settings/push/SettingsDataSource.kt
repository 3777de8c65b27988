/*
 * Contract for reading and writing all notification settings as one AllSettings value.
 */
package ru.brivavia.settings.push

import io.reactivex.Completable
import io.reactivex.Single

interface SettingsDataSource {
    fun getAllSettings(): Single<AllSettings>
    fun setAllSettings(allSettings: AllSettings): Completable
}
