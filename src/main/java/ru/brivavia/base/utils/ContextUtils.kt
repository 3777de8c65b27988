package ru.brivavia.base.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import timber.log.Timber

/**
 * Leaves the app for another one: a package's launcher screen, a browser, Google Play or the
 * system's settings of this app. A context that is not an activity gets FLAG_ACTIVITY_NEW_TASK.
 */
object ContextUtils {

    private const val MARKET_DETAILS_URL = "market://details?id="
    private const val PLAY_DETAILS_URL = "https://play.google.com/store/apps/details?id="

    /**
     * Starts the launcher activity of packageName. False when that package is not installed or
     * has nothing to launch.
     */
    fun openApp(context: Context, packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        return start(context, intent)
    }

    /**
     * Opens url with whatever app handles it: a browser for web links, the app itself for its own
     * deep links. False when no app takes it.
     */
    fun showBrowserLink(context: Context, url: String): Boolean =
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * The Play Store app's page of the package, or the same page on the web when the store app is
     * missing.
     */
    fun openAppPageInGooglePlay(context: Context, packageName: String) {
        if (!start(context, Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_URL + packageName)))) {
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_DETAILS_URL + packageName)))
        }
    }

    /**
     * The system's details screen of this app, where denied permissions can be granted.
     */
    fun openAppSettings(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)))
    }

    private fun start(context: Context, intent: Intent): Boolean {
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No activity for ${intent.data ?: intent.component}")
            false
        }
    }
}
