/*
 * Declares reading the whole email settings object and writing it back as a single unit.
 */
package ru.brivavia.settings.email

import io.reactivex.Completable
import io.reactivex.Single

interface EmailSettingsDataSource {
    fun getAllSettings(): Single<AllEmailSettings>

    fun setAllSettings(allSettings: AllEmailSettings): Completable
}
