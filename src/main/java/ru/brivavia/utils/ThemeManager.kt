package ru.brivavia.utils

import android.app.Activity
import org.jetbrains.anko.defaultSharedPreferences
import ru.brivavia.MainApp
import ru.brivavia.app.BuildConfig
import ru.kingdom.R

class ThemeManager {

    companion object {
        var IS_DARK_THEME = "IS_DARK_THEME"
        var isDark = false

        /**
         * Call this before views are inflated, because setTheme only affects views created
         * afterwards.
         */
        fun setTheme(activity: Activity) {
            isDark
            activity.setTheme(R.style.AppTheme)
        }

        /**
         * Chosen by application id; unknown ids fall back to the default blue accent.
         */
        fun getAccentColor() =
                when (BuildConfig.APPLICATION_ID) {
                    "ru.brivavia" -> R.color.brivavia_blue
                    "ru.team" -> R.color.absolute_red
                    "ru.marka" -> R.color.pochta_blue
                    "ru.uley" -> R.color.beeline_orange
                    "ru.kingdom" -> R.color.kingdom_orange
                    "ru.cherkizovo" -> R.color.cherkizovo_cherry
                    else -> R.color.brivavia_blue
                }

        /**
         * The same colour as getAccentColor(), for callers that read it as a property. Its JVM
         * getter is renamed so it does not clash with getAccentColor().
         */
        val accentColor: Int
            @JvmName("accentColorRes") get() = getAccentColor()

    }

    /**
     * Every new instance reloads the shared isDark from preferences, defaulting to false.
     */
    init {
        getTheme()
    }

    fun setDefaultTheme(dark: Boolean) {
        isDark = dark
        // Memory is updated first and apply() persists it asynchronously, so readers in this
        // process see the new value at once.
        MainApp.getInstance().defaultSharedPreferences.edit().putBoolean(IS_DARK_THEME, isDark).apply()
    }

    private fun getTheme() {
        isDark = MainApp.getInstance().defaultSharedPreferences.getBoolean(IS_DARK_THEME, false)
    }

}
