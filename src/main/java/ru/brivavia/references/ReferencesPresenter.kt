/*
 * Drives a screen that shows either categorised reference resources or a paged list of custom
 * pages, chosen once by isForCustomPages. start sends control to one loader, and the custom-pages
 * path keeps page and isNoMoreData as paging state that reload resets. Each Rx subscription is
 * added to subscriptions from SubscriptionsPresenter, and results reach the View through
 * uiScheduler. openResource fetches the offline user and routes by document type to a web view or
 * wiki screen, while openCertainReference searches the loaded categories for a matching resource
 * before handing it to openResource.
 */
package ru.brivavia.references

import android.net.Uri
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.files.Category
import ru.brivavia.files.DocumentType
import ru.brivavia.files.GetReferences
import ru.brivavia.files.LoadCustomPages
import ru.brivavia.files.Resource
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class ReferencesPresenter(
    private val view: ReferencesPresenter.View,
    val isForCustomPages: Boolean,
    private val getReferences: GetReferences,
    private val networkSettings: NetworkSettings,
    @param:UiThread private val uiScheduler: Scheduler,
    private val getMyOfflineUser: GetMyOfflineUser,
    private val loadCustomPages: LoadCustomPages
): SubscriptionsPresenter() {

    /**
     * Next page number requested from loadCustomPages; starts at 1 and advances only after a
     * non-empty page.
     */
    var page = 1

    /**
     * Set once an empty page comes back; later loads then skip the request until reload clears it.
     */
    var isNoMoreData = false

    override fun start() {
        if (isForCustomPages) {
            loadCustomPages()
        } else if (!isForCustomPages) {
            loadReferences()
        }
    }

    /**
     * Matches by url suffix including the slash, so id 42 matches ".../42" but not ".../142". Only
     * the first match is opened; if none matches, the full category list is shown instead.
     */
    fun openCertainReference(id: Long) {
        subscriptions += getReferences.execute(null)
            .observeOn(Schedulers.io())
            .subscribe({resources ->
                var found = false
                loop@ for (category in resources) {
                    Timber.i("Category ${category.title}")
                    for (r in category.resources) {
                        // The found check runs before each resource, so the labelled break leaves
                        // both loops once a match has been opened.
                        if (found) {
                            break@loop
                        } else {
                            Timber.i("Resource id: ${r.id}, id: $id")
                            if (r.url?.endsWith("/$id") == true) {
                                found = true
                                openResource(r)
                            }
                        }
                    }
                }
                if (!found) {
                    // View calls are wrapped in Completables on uiScheduler because this callback
                    // runs on the io scheduler.
                    Completable.fromCallable { view.onReferencesLoaded(resources) }
                        .subscribeOn(uiScheduler)
                        .observeOn(uiScheduler)
                        .subscribe()
                }
            }, { error ->
                Completable.fromCallable { view.showError(error.message) }
                    .subscribeOn(uiScheduler)
                    .subscribe()
            })
    }

    /**
     * Resets the paging state before start, so the custom-pages path requests page 1 again.
     */
    fun reload() {
        page = 1
        isNoMoreData = false
        start()
    }

    fun loadReferences() {
        view.showLoading()
        subscriptions += getReferences.execute(null)
            .observeOn(uiScheduler)
            .subscribe({
                view.onReferencesLoaded(it)
            }, {
                view.showError(it.message)
            })
    }

    private fun loadCustomPages() {
        view.showLoading()
        // showLoading has already been called; the view then receives an empty list instead of a
        // new request.
        if (isNoMoreData) {
            view.onResourcesLoaded(arrayListOf())
            return
        }
        subscriptions += loadCustomPages.execute(LoadCustomPages.Params(page))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({
                // Example: page 3 returning items moves page to 4, while an empty result leaves
                // page at 3 and stops further requests.
                if (it.isEmpty()) {
                    isNoMoreData = true
                } else {
                    page++
                }
                view.onResourcesLoaded(it)
            }, {
                view.showError(it.message)
            })
    }

    /**
     * The offline user's id goes to web-view navigation; any type other than URL, CUSTOM_FORM and
     * WIKI does nothing.
     */
    fun openResource(resource: Resource) {
        subscriptions += getMyOfflineUser.execute(null)
            .observeOn(uiScheduler)
            .subscribe({user ->
                when (resource.type) {
                    DocumentType.URL -> {
                        view.goToWebView(
                            resource.title,
                            resource.url!!,
                            resource.grantType,
                            resource.clientSecret,
                            resource.code,
                            user.id
                        )
                    }
                    // The form url is treated as relative and gets the base host's scheme and host
                    // as a prefix.
                    DocumentType.CUSTOM_FORM -> {
                        view.goToWebView(
                            resource.title,
                            constructWebFormUrl(resource.url!!),
                            resource.grantType,
                            resource.clientSecret,
                            resource.code,
                            user.id
                        )
                    }
                    DocumentType.WIKI -> {
                        view.goToWiki(resource.resourceId!!, resource.title!!)
                    }
                    else -> {}
                }
            }, {
                view.showError(it.message)
            })
    }

    private fun constructWebFormUrl(url: String): String {
        val uri = Uri.parse(networkSettings.baseUrl)
        return "${uri.scheme}://${uri.host}/$url"
    }

    interface View {

        fun showLoading()

        fun onReferencesLoaded(references: List<Category>)

        fun onResourcesLoaded(resources: List<Resource>)

        fun showError(message: String?)

        fun goToWebView(
            title: String?,
            url: String,
            grantType: String?,
            clientSecret: String?,
            code: String?,
            currentUserId: Long
        )

        fun goToWiki(wikiId: Long, title: String)

    }

}
