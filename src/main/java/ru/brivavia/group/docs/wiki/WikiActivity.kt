/*
 * Shows either a wiki article or the currency instruction as HTML in a WebView, choosing between
 * them by whether a wiki ID extra was supplied. onCreate sets up the load and error views and a
 * WebViewClient, then sets the action bar title and logs an analytics event. It then builds a
 * WikiPresenter and starts it, and the presenter calls back into loadWebPage, loadBody,
 * showLoading or showError. Links that pass checkIfDomainUrl are sent to DeeplinksActivity instead
 * of opening inside the page.
 */
package ru.brivavia.group.docs.wiki

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.amplitude.api.Amplitude

import ru.brivavia.app.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.files.Wiki
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.checkIfDomainUrl

class WikiActivity : BaseActivity(), LoadState, WikiPresenter.View  {

    companion object {

        private const val EXTRA_WIKI_ID = "ru.kingdom.extra.EXTRA_WIKI_ID"
        private const val EXTRA_WIKI_TITLE = "ru.kingdom.extra.EXTRA_WIKI_TITLE"

        /**
         * Puts in both the ID and the title, and the title extra being present is what makes
         * onCreate treat the screen as a wiki page.
         */
        fun createIntent(context: Context, wikiId: Long, title: String): Intent {
            val intent = Intent(context, WikiActivity::class.java)
            intent.putExtra(EXTRA_WIKI_ID, wikiId)
            intent.putExtra(EXTRA_WIKI_TITLE, title)

            return intent
        }

        /**
         * Carries no extras, so onCreate reads wikiId as the default 0 and takes the title-less
         * branch, and the presenter then loads the currency instruction.
         */
        fun createIntentForCurrencyInstruction(context: Context): Intent {
            return Intent(context, WikiActivity::class.java)
        }
    }

    private lateinit var presenter: WikiPresenter

    override val mainView: View
        get() = findViewById(R.id.webView)

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView


    inner class WebViewWiki: WebViewClient() {

        /**
         * Returning true stops the WebView from loading URLs that checkIfDomainUrl accepts and
         * hands them to openDeeplink instead, while all other URLs go to the default WebViewClient
         * handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

            if ( request?.url?.let { it.toString().checkIfDomainUrl() } == true) {
                openDeeplink(request.url!!)
                return true
            }

            return super.shouldOverrideUrlLoading(view, request)
        }

    }

    fun openDeeplink(uri: Uri) {
        startActivity(DeeplinksActivity.createIntent(this, uri))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ru.kingdom.R.layout.activity_wiki)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        // The client is installed before the presenter starts loading, so links in the first page
        // are already intercepted.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewWiki()
        findViewById<WebView>(R.id.webView).settings?.javaScriptEnabled = true

        // A missing extra gives 0, which WikiPresenter reads as the currency-instruction case.
        val wikiId = intent.getLongExtra(EXTRA_WIKI_ID, 0)
        if (intent.hasExtra(EXTRA_WIKI_TITLE)) {
            supportActionBar?.title =  intent.getStringExtra(EXTRA_WIKI_TITLE)
            Amplitude.getInstance().logEvent("Opened Wiki")
        } else {
            supportActionBar?.title = "Инструкция"
            Amplitude.getInstance().logEvent("Opened CurrencyInstruction")
        }

        presenter = WikiPresenter(
                this,
                Injection.provideGetWiki(),
                Injection.provideGetCurrencyInstruction(this),
                Injection.uiScheduler,
                wikiId
        )
        // Shows the loading state before start so it is visible while the first request runs.
        switchToLoad(true)
        presenter.start()
    }

    override fun loadBody(body: String) {
        switchToMain(true)
        // The HTML is turned into bytes and Base64-encoded, and loadData is told the encoding is
        // base64, so characters in the markup are not read as URL escapes.
        findViewById<WebView>(R.id.webView)
                .loadData(Base64.encodeToString(body.toByteArray(), Base64.NO_PADDING), "text/html", "base64")
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun loadWebPage(wiki: Wiki) {
        switchToMain()
        // Uses the same encoding as loadBody, and bodyHtml is asserted non-null, so a wiki without
        // HTML throws here.
        findViewById<WebView>(R.id.webView)
                .loadData(Base64.encodeToString(wiki.bodyHtml!!.toByteArray(), Base64.NO_PADDING), "text/html", "base64")
    }

    /**
     * Retry from the error view: shows loading and asks for the wiki by the stored ID.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.loadWiki()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * The presenter is stopped before super.onDestroy() tears the activity down.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
}
