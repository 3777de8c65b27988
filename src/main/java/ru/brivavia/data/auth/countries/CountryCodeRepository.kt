/*
 * Supplies the country codes bundled with the app as a raw JSON resource. getCodes wraps loadCodes
 * in a Single that runs on the computation scheduler. loadCodes parses the file only while
 * cachedData is still null, so later subscriptions get the stored list back.
 */
package ru.brivavia.data.auth.countries

import android.content.Context
import android.content.res.Resources
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import ru.brivavia.R
import ru.brivavia.auth.CountryCode
import ru.brivavia.auth.CountryCodeDataSource
import ru.brivavia.data.RxSchedulers

internal class CountryCodeRepository(
    context: Context,
    private val gson: Gson,
    private val rxSchedulers: RxSchedulers
) : CountryCodeDataSource {

    private val resources: Resources = context.resources

    private var cachedData: List<CountryCode>? = null

    override fun getCodes(): Single<List<CountryCode>> = Single
        .fromCallable { loadCodes() }
        .subscribeOn(rxSchedulers.computation)

    // Reads the bundled country codes once and keeps them cached
    private fun loadCodes(): List<CountryCode> {
        return cachedData ?: run {
            val rawData = resources
                .openRawResource(R.raw.countries_codes)
                .bufferedReader()
                .use { it.readText() }

            // The anonymous TypeToken subclass keeps the List<CountryCode> element type, which a
            // plain class literal would lose to erasure.
            val codes = gson.fromJson<List<CountryCode>>(rawData, object : TypeToken<List<CountryCode>>() {}.type)
            cachedData = codes
            codes
        }
    }

}
