/*
 * Search screen that sends each query to SearchPresenter and spreads the returned SearchResults
 * over six tabbed result fragments. onCreate sets up the load and error views, the text and focus
 * listeners and the ViewPager before it creates the presenter. The presenter answers through
 * showLoad, showResults or showError. showResults switches to the main view, pushes each result
 * category into the fragment at its fixed adapter index, and selects a tab.
 */
package ru.brivavia.main.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_search.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.group.docs.GroupDocsFragment
import ru.brivavia.group.list.GroupListFragmentNew
import ru.brivavia.group.list.toViewModel
import ru.brivavia.group.participants.GroupParticipantsFragment
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.search.results.SearchResultsFragment
import ru.brivavia.network.response.search.SearchResults
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.brivavia.utils.toViewModel as toUserViewModel
import ru.kingdom.R

import timber.log.Timber

class SearchActivity: BaseActivity(), LoadState, SearchPresenter.View {

    private lateinit var adapter: SearchAdapter
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var presenter: SearchPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setupListeners()
        setViewPager()
        Amplitude.getInstance().logEvent("Opened SearchActivity")
        presenter = SearchPresenter(Injection.provideSearch(), this)
        presenter.start()
    }

    /**
     * Holds the trimmed text of the last doSearch call, so a later call with " cat " after "cat"
     * returns early. The text watcher and refresh call autocomplete directly and neither read nor
     * update it.
     */
    private var lastSearchQuery = ""

    fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("SearchActivity: searching")
        // The event is logged before this check, so repeated queries are still counted.
        if (query.trim() == lastSearchQuery) return
        lastSearchQuery = query.trim()
        presenter.autocomplete(lastSearchQuery)
    }

    override fun showResults(it: SearchResults) {
        switchToMain(true)
        // Each category has its own try block, so a failed cast or update in one tab is logged and
        // the other tabs are still filled. The indices 0–5 match the SearchAdapter constants.
        try {
            Timber.i("Files! ${it.files}")
            (adapter.getItem(5) as GroupDocsFragment).showDocs(it.files.items)
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        try {
            Timber.i("Wikies! ${it.wikies}")
            (adapter.getItem(4) as GroupDocsFragment).showDocs(it.wikies.items)
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        try {
        (adapter.getItem(1) as GroupParticipantsFragment).onUsersAdd(it.users.items.map { it.toUserViewModel() })
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        try {
        (adapter.getItem(2) as GroupListFragmentNew).onGroupsAdd(it.groups.items.map { it.toViewModel() })
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        try {
        (adapter.getItem(0) as PublicationsListFragment).onAddPosts(it.userItems.items)
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        try {
            (adapter.getItem(3) as SearchResultsFragment).onAddTags(it.tags.items)
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        // Select the first tab that has results
        val select = when {
            // The checks run in tab order. For example, zero posts, zero people and 3 groups
            // selects GROUP (tab 2). If every count is zero, the publications tab is selected.
            it.userItems.count != 0 -> SearchAdapter.USER_ITEM
            it.users.count != 0 -> SearchAdapter.PEOPLE
            it.groups.count != 0 -> SearchAdapter.GROUP
            it.tags.count != 0 -> SearchAdapter.TAG
            it.wikies.count != 0 -> SearchAdapter.WIKI
            it.files.count != 0 -> SearchAdapter.FILE
            else -> SearchAdapter.USER_ITEM
        }

        tabSearch.getTabAt(select)?.select()
    }

    private fun setupListeners() {

        etSearch.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke starts a new request with the untrimmed text, and autocomplete
                // clears the previous subscription first.
                presenter.autocomplete(etSearch.text.toString())
            }

        })

        etSearch.setOnFocusChangeListener { view, hasFocus ->
            Timber.i("Changed focus!")
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Gaining focus clears both hints and forces the keyboard open. Losing focus restores
            // only the edit text hint and hides the keyboard.
            if (hasFocus) {
                etSearch.hint = ""
                tilSearch.hint = ""
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            } else if (!hasFocus) {
                etSearch.hint = "Search"
                imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
            }
            super.onWindowFocusChanged(hasFocus)
        }

    }

    private fun setViewPager() {
        adapter = SearchAdapter(this@SearchActivity, supportFragmentManager)
        vpSearch.adapter = adapter
        // With six pages, a limit of five keeps every page's fragment from any position, so
        // showResults can update tabs that are not on screen.
        vpSearch.offscreenPageLimit = 5
        tabSearch.setupWithViewPager(vpSearch)
        vpSearch.adapter?.notifyDataSetChanged()
    }

    override fun showError(text: String?) {
        this.switchToError(true)
        // Stops any pull-to-refresh spinner, so a failed refresh does not leave it running.
        swipeLayout.isRefreshing = false
        tvErrorMessage.text = text
    }

    /**
     * Shows the loading state and re-runs the current text untrimmed, without the duplicate check
     * in doSearch.
     */
    fun refresh() {
        showLoad()
        val s = etSearch.text.toString()
        presenter.autocomplete(s)
    }

    override fun showLoad() {
        this.switchToLoad(true)
    }

    /**
     * The ViewPager is supplied to LoadState as the main content view.
     */
    override val mainView: View
        get() = vpSearch

    override fun reloadAction() {
        presenter.start()
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, SearchActivity::class.java)
    }
}
