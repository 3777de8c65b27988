package ru.brivavia.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Holds the app's default shared preferences. init must run first, from Application.onCreate.
 */
object Prefs {

    private var sharedPreferences: SharedPreferences? = null

    fun init(context: Context) {
        // The application context, so that no activity is kept alive through this object.
        @Suppress("DEPRECATION")
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    /**
     * Throws when init has not run yet.
     */
    val preferences: SharedPreferences
        get() = sharedPreferences ?: throw IllegalStateException("Prefs.init was not called")

}
