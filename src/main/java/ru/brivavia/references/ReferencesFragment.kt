/*
 * Shows a pull-to-refresh list of categories and resources, or one chosen form, by delegating
 * loading to ReferencesPresenter and rendering what it reports through the View callbacks.
 * onCreate builds the presenter and the adapter delegates before onViewCreated calls start or
 * openCertainReference, and onDestroyView stops it. formId and isForCustomPages come from the
 * constructor and are kept across recreation through the saved-state bundle. LoadState switching
 * moves the screen between the loading, error and main views. goToWebView and goToWiki open other
 * screens when the presenter calls them.
 */
package ru.brivavia.references

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.fragment_references.*

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.files.Category
import ru.brivavia.files.Resource
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.references.delegates.CategoryDelegate
import ru.brivavia.references.delegates.ResourceDelegate
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

import timber.log.Timber

/**
 * formId -1 means no particular form. isForCustomPages is handed to the presenter only once, in
 * onCreate, so changing it afterwards does not reach an existing presenter.
 */
class ReferencesFragment(
    var formId: Long = -1,
    var isForCustomPages: Boolean = false
) : BaseFragment(),
    LoadState,
    ReferencesPresenter.View,
    CategoryDelegate.Callback {

    companion object {

        fun newInstance() = ReferencesFragment()

        fun newFormInstance(formId: Long) = ReferencesFragment(formId)

        fun newCustomPagesInstance() = ReferencesFragment(-1L, true)

        private const val KEY_FORM_ID = "form_id"
        private const val KEY_IS_FOR_CUSTOM_PAGES = "is_for_custom_pages"
    }

    private lateinit var presenter: ReferencesPresenter

    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgRoot

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private val adapter = DelegationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The current values serve as defaults, so a missing key keeps the constructor value. This
        // runs before the presenter is built, so the restored flag reaches it.
        savedInstanceState?.let {
            formId = it.getLong(KEY_FORM_ID, formId)
            isForCustomPages = it.getBoolean(KEY_IS_FOR_CUSTOM_PAGES, isForCustomPages)
        }

        Amplitude.getInstance().logEvent("Opened ReferencesFragment")

        val references = Injection.getReferences(context!!)
        val settings = Injection.provideNetworkSettings(context!!)
        val uiScheduler = Injection.uiScheduler
        val user = Injection.provideGetMyOfflineUser(context!!)
        val customPages = Injection.provideLoadCustomPages(context!!)

        presenter = ReferencesPresenter(
            this,
            isForCustomPages,
            references,
            settings,
            uiScheduler,
            user,
            customPages
        )

        // The click lambda looks up the item at the clicked position and casts it to Resource, so
        // each position that delegate reports must hold a Resource.
        adapter.delegatesManager
            .addDelegate(CategoryDelegate(context!!, this))
            .addDelegate(
                ResourceDelegate(context!!, onItemClickListener = { position ->
                    onResourceClick(adapter.getItem(position) as Resource)
                })
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_references, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        srlReferences.setColorSchemeResources(ThemeManager.getAccentColor())
        srlReferences.setOnRefreshListener { presenter.reload() }

        // The animator and the load/error views are prepared before the first switchToLoad below.
        initCrossFadeAnimator()
        addLoadAndErrorViews(context!!)

        initRecyclerView()

        switchToLoad(true)

        // -1 is the default set by newInstance and newCustomPagesInstance. Any other id skips the
        // list and asks the presenter for that single reference.
        if (formId == -1L) {
            presenter.start()
        } else {
            presenter.openCertainReference(formId)
        }
    }

    private fun initRecyclerView() {
        rvItems.layoutManager = LinearLayoutManager(context)
        rvItems.adapter = adapter
        // The adapter is a field that outlives the view, so it is emptied each time the view is
        // recreated.
        adapter.clear()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun onReferencesLoaded(references: List<Category>) {
        // Old items are removed only during a pull-to-refresh; otherwise addAll appends. Example:
        // with 3 categories shown, a refresh returning 4 leaves 4, but a non-refresh load of 4
        // leaves 7.
        if (srlReferences.isRefreshing) {
            srlReferences.isRefreshing = false
            adapter.clear()
        }
        adapter.addAll(references)
        switchToMain(true)
    }

    override fun onResourcesLoaded(resources: List<Resource>) {
        // Uses the same refresh-then-replace rule as onReferencesLoaded.
        if (srlReferences.isRefreshing) {
            srlReferences.isRefreshing = false
            adapter.clear()
        }

        adapter.addAll(resources)
        switchToMain(true)
    }

    override fun onResourceClick(resource: Resource) {
        presenter.openResource(resource)
    }

    override fun goToWebView(
        title: String?,
        url: String,
        grantType: String?,
        clientSecret: String?,
        code: String?,
        currentUserId: Long
    ) {
        Timber.i("Going to webView")
        startActivity(
            WebViewActivity.createIntent(
                context!!,
                title,
                url,
                grantType,
                clientSecret,
                code,
                currentUserId
            )
        )
    }

    override fun goToWiki(wikiId: Long, title: String) {
        Timber.i("Going to wiki")
        startActivity(WikiActivity.createIntent(context!!, wikiId, title))
    }

    override fun showError(message: String?) {
        // Setting a null message leaves the error text empty.
        switchToError()
        tvErrorMessage.text = message
    }

    override fun reloadAction() {
        // Retry from the error view: shows loading, then asks the presenter to load again.
        switchToLoad()
        presenter.reload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys are read back in onCreate when the fragment is recreated.
        outState.putLong(KEY_FORM_ID, formId)
        outState.putBoolean(KEY_IS_FOR_CUSTOM_PAGES, isForCustomPages)
    }

    override fun onDestroyView() {
        // The presenter is stopped here but kept. If the view is recreated without a new onCreate,
        // onViewCreated starts this same presenter again.
        presenter.stop()
        super.onDestroyView()
    }
}
