/*
 * Lets the user search topics and returns the picked one's label to the calling screen. Typing in
 * etSearch goes through BaseSearchWatcherListener to doSearch, which clears the list, shows the
 * load state and asks PickTopicPresenter for matches. Results come back in onTagsLoaded and
 * failures in showError. A tap on a topic puts its label into the result Intent under EXTRA_LABEL
 * and closes the screen, and callers read it back with unpackLabel.
 */
package ru.brivavia.publications.publication.tag

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_pick_topic.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchWatcherListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class PickTopicActivity : BaseActivity(), TopicDelegate.Callback, BaseSearchWatcherListener.SearchEventListener,
        PickTopicPresenter.View, LoadState {

    private lateinit var adapter: DelegationAdapter
    private lateinit var topicDelegate: TopicDelegate
    private lateinit var presenter: PickTopicPresenter
    /**
     * Holds the trimmed text of the last search; it starts empty, so an empty first query triggers
     * no search.
     */
    private var lastSearchQuery = ""

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    override val mainView: View get() = rvTopics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_topic)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened PickTopic")

        presenter = PickTopicPresenter(this, Injection.provideAutocompleteTopicsUseCase(), Injection.uiScheduler)

        initRecyclerView()
        setListeners()

        // Shows the empty list at once, since no search has run yet.
        switchToMain(false)
    }

    private fun initRecyclerView() {
        rvTopics.layoutManager = LinearLayoutManager(this)

        adapter = DelegationAdapter()
        topicDelegate = TopicDelegate(this, adapter, this)

        adapter.delegatesManager.addDelegate(topicDelegate)
        rvTopics.adapter = adapter
    }

    private fun setListeners() {
        etSearch.addTextChangedListener(BaseSearchWatcherListener(this, 200))
    }

    override fun onTagsLoaded(users: List<TopicViewModel>) {
        switchToMain()

        // Adds to what the list holds, so doSearch clears it before each new query.
        adapter.addAll(users)
    }

    override fun onDestroy() {
        // Stops the presenter before the activity is torn down, so no result reaches a destroyed
        // view.
        presenter.stop()
        super.onDestroy()
    }

    override fun onItemClick(item: TopicViewModel) {
        Amplitude.getInstance().logEvent("PickTopic: picked topic")
        val data = Intent()
        data.putExtra(EXTRA_LABEL, item.label)

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }

    override fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("PickTopic: searching")
        // Text that differs only by outer spaces, such as "art " after "art", starts no new
        // search.
        if (query.trim() == lastSearchQuery) return
        lastSearchQuery = query.trim()

        adapter.clear()

        switchToLoad()
        presenter.autocompleteTags(lastSearchQuery)
    }

    override fun reloadAction() {
        switchToLoad()
        // Repeats a search with the text now in the field, untrimmed, without changing
        // lastSearchQuery.
        presenter.autocompleteTags(etSearch.text.toString())
    }

    companion object {
        private const val EXTRA_LABEL = "ru.kingdom.EXTRA_LABEL"

        /**
         * Builds the Intent without starting it; the caller needs to start it for a result to
         * receive the picked label.
         */
        fun navigate(context: Context): Intent {
            val intent = Intent(context, PickTopicActivity::class.java)

            return intent
        }

        fun unpackLabel(data: Intent?): String? = data?.getStringExtra(EXTRA_LABEL)
    }
}
