package ru.brivavia.publications.publication.tag

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.topics.AutocompleteTopicsUseCase
import ru.brivavia.topic.Topic
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class PickTopicPresenter(private val view: View,
                         private val autocompleteTopicsUseCase: AutocompleteTopicsUseCase,
                         @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    private var curPage = START_PAGE

    override fun start() {}

    interface View {
        fun onTagsLoaded(users: List<TopicViewModel>)
        fun showError(text: String?)
    }

    companion object {
        private const val START_PAGE = 1
    }

    fun autocompleteTags(searchText: String) {
        // Mapping runs before observeOn, so only the callbacks are moved to the UI thread. A search
        // still running is dropped, so its results don't join the new one's.
        subscriptions.clear()
        subscriptions += autocompleteTopicsUseCase.execute(searchText)
                .map { it.map { topic -> topic.toViewModel() } }
                .observeOn(uiScheduler)
                .subscribe({
                    view.onTagsLoaded(it)
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }
}

/**
 * Only title and label are carried into the view model.
 */
fun Topic.toViewModel() = TopicViewModel(this.title, this.label)
