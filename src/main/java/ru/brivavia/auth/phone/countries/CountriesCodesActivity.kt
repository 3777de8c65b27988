/*
 * Lets the user pick a country dial code from a searchable list and hands it back to the caller as
 * an activity result. onCreate wires the list and starts the presenter, which pushes each full or
 * filtered list back through showCountyCodes. Text from the toolbar search field goes to
 * presenter.findCountries, and tapping a row finishes with that row's code and name in the result
 * Intent. Callers launch the screen with createIntent and read the result with the two unpack
 * helpers, which share the private extra keys.
 */
package ru.brivavia.auth.phone.countries

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_countries_codes.*
import ru.brivavia.auth.CountryCode
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class CountriesCodesActivity : BaseActivity(), BaseSearchListener.SearchEventListener, CountriesCodesPresenter.View {

    /**
     * Created in onCreate and stopped in onDestroy, so it is only touched between those two calls.
     */
    private lateinit var presenter: CountriesCodesPresenter
    /**
     * Stays null until onCreateOptionsMenu runs, which is why doSearch reaches it through a safe
     * call.
     */
    private var searchView: SearchView? = null

    private val adapter = DelegationAdapter()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries_codes)
        // The adapter is attached to rvCountries before the presenter starts, so it is in place
        // before any list is pushed.
        initRecyclerView()

        Amplitude.getInstance().logEvent("Opened CountriesCodes")
        presenter = CountriesCodesPresenter(
            this,
            Injection.provideGetCountryCodes(this),
            Injection.provideFilterCountryCodes(this),
            Injection.uiScheduler
        )
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        adapter.delegatesManager.addDelegate(CountryCodeDelegate(this) {
            // The callback gives only the row position, so the item is looked up in the adapter's
            // current list and cast to CountryCode, the only type showCountyCodes puts there.
            val item = adapter.items[it] as CountryCode
            finishWithResult(item)
        })
        rvCountries.layoutManager = LinearLayoutManager(this)
        rvCountries.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        rvCountries.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.countries_codes_menu, menu)
        val searchMenuItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        searchView?.setOnQueryTextListener(BaseSearchListener(this, 200L))
        return true
    }

    override fun doSearch(query: String, isSubmit: Boolean) {
        Amplitude.getInstance().logEvent("CountriesCodes: searching")
        // Only a submitted query drops focus from the search field, so typing keeps it focused
        // while the list updates.
        if (isSubmit) searchView?.clearFocus()
        presenter.findCountries(query)
    }

    override fun showCountyCodes(countries: List<CountryCode>) {
        // Replaces the whole list each time, both for the initial load and for every filter
        // result.
        adapter.replaceAll(countries)
    }

    private fun finishWithResult(item: CountryCode) {
        val data = Intent()
        data.putExtra(EXTRA_OUT_COUNTRY_CODE, item.code)
        data.putExtra(EXTRA_OUT_COUNTRY_NAME, item.name)
        // The code and name go under private keys, so callers read them only through
        // unpackCountryCode and unpackCountryName.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {

        private const val EXTRA_OUT_COUNTRY_CODE = "EXTRA_OUT_COUNTRY_CODE"
        private const val EXTRA_OUT_COUNTRY_NAME = "EXTRA_OUT_COUNTRY_NAME"

        fun createIntent(context: Context): Intent {
            return Intent(context, CountriesCodesActivity::class.java)
        }

        /**
         * Gives null both when no result Intent came back and when the extra is absent.
         */
        fun unpackCountryCode(data: Intent?): String? {
            return data?.getStringExtra(EXTRA_OUT_COUNTRY_CODE)
        }

        fun unpackCountryName(data: Intent?): String? {
            return data?.getStringExtra(EXTRA_OUT_COUNTRY_NAME)
        }

    }
}
