/*
 * Checks the country-code use cases against the codes bundled with the app. A Robolectric
 * application gives CountryCodeRepository its resources, and each use case's Single is read with
 * blockingGet. Two results are compared: filtering by a name prefix, and filtering by an empty
 * prefix, which is held against the full list.
 */
package ru.brivavia.auth

import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.auth.countries.CountryCodeRepository

@RunWith(RobolectricTestRunner::class)
class FilterCountryCodesTest {

    /**
     * Real io and computation pools, so blockingGet waits for whatever work the repository
     * schedules on them.
     */
    private val schedulers = object : RxSchedulers {
        override val io = Schedulers.io()
        override val computation = Schedulers.computation()
    }

    private val dataSource = CountryCodeRepository(RuntimeEnvironment.getApplication(), Gson(), schedulers)

    @Test
    fun countryPickerFiltersBundledCodesByNamePrefixIgnoringCase() {
        val found = FilterCountryCodes(dataSource).execute(FilterCountryCodes.Params("ка")).blockingGet()

        assertEquals(listOf("Казахстан", "Канада"), found.map { it.name })
        assertEquals(listOf("+7", "+1"), found.map { it.code })
    }

    @Test
    fun emptyQueryKeepsEveryCode() {
        val all = GetCountryCodes(dataSource).execute(null).blockingGet()
        val filtered = FilterCountryCodes(dataSource).execute(FilterCountryCodes.Params("")).blockingGet()

        assertTrue(all.isNotEmpty())
        // Россия with +7 heads the bundled list.
        assertEquals(CountryCode("+7", "Россия"), all.first())
        assertEquals(all, filtered)
    }
}
