/*
 * Starts dial, email, Skype and store-page intents, reads assets and raw resources as text, and
 * looks up resource ids by name. Each intent launcher catches any exception, logs it with Timber
 * and returns false, so callers can fall back instead of crashing.
 */
package ru.brivavia.base.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue

import androidx.annotation.RawRes
import androidx.fragment.app.Fragment

import java.io.InputStream
import java.nio.charset.Charset

import kotlin.text.Charsets

import org.jetbrains.anko.browse

import ru.brivavia.R

import timber.log.Timber

fun Fragment.makeDial(number: String) = activity!!.makeDial(number)

/**
 * For example, "123" becomes tel:123. If no app can handle the intent, startActivity throws and
 * the result is false.
 */
fun Context.makeDial(number: String) = try {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    true
} catch (e: Exception) {
    Timber.e(e)
    false
}

/**
 * A null subject or body is still put as an extra, with a null value.
 */
fun Context.makeEmail(email: String, subject: String? = null, body: String? = null) = try {
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:" + email)
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, body)
    startActivity(intent)
    true
} catch (e: Exception) {
    Timber.e(e)
    false
}

fun Context.makeSkypeCall(userName: String) = try {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("skype:$userName")))
    true
} catch (e: Exception) {
    Timber.e(e)
    false
}

/**
 * The market: link is tried first. Anko's browse returns false when no activity can open it, and
 * only then does the web page open.
 */
fun Context.openGooglePlayAppPage(): Boolean {
    val webUri = "https://play.google.com/store/apps/details?id=$packageName"
    val appUri = "market://details?id=$packageName"
    return browse(appUri) || browse(webUri)
}

/**
 * The use block closes the reader, and with it the stream, even if reading throws.
 */
fun InputStream.readText(charset: Charset = Charsets.UTF_8): String = this.bufferedReader(charset).use { it.readText() }

fun Context.readAssetsFile(name: String) = this.assets.open(name).readText()

fun Context.readRawResource(@RawRes resourceId: Int) = this.resources.openRawResource(resourceId).readText()

/**
 * getIdentifier returns 0 when no drawable has that name, so callers must check for 0.
 */
fun Context.getDrawableResIdByName(name: String, defPackage: String = this.packageName): Int {
    return resources.getIdentifier(name, "drawable", defPackage)
}

fun Context.getStringResIdByName(name: String, defPackage: String = this.packageName): Int {
    return resources.getIdentifier(name, "string", defPackage)
}

fun Context.getDimenResIdByName(name: String, defPackage: String = this.packageName): Int {
    return resources.getIdentifier(name, "dimen", defPackage)
}

/**
 * With resolveRefs set to true, data holds the final color, not a reference to another attribute.
 */
fun Context.getThemeAccentColor(): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
    return typedValue.data
}
