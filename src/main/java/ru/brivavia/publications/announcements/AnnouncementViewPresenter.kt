/*
 * Steps through announcements held as a list of groups, where index picks the group and
 * insideIndex the item inside it. start tells the view how many tabs the current group has, and
 * iterate shows the current item. onNext and onPrevious first mark the shown item as read, then
 * move insideIndex. They show another item in the group, restart on a neighbouring group through
 * start, or finish. Ids whose read request succeeded are collected for the view, and onDisposed
 * cancels requests still pending.
 */
package ru.brivavia.publications.announcements

import ru.brivavia.announcements.ReadAnnouncement
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.network.response.announcements.Announcement

import timber.log.Timber

class AnnouncementViewPresenter(val view: AnnouncementViewPresenter.View,
                                private val readAnnouncement: ReadAnnouncement,
                                private val announcements: List<List<Announcement>>,
                                private var index: Int): SubscriptionsPresenter() {
    /**
     * Ids read successfully in this session; checked before sending a request and handed to
     * view.finished.
     */
    private val viewedStories = ArrayList<Long>()
    var announcement: Announcement? = null

    var insideIndex: Int = 0


    override fun start() {
        view.addTabs(announcements[index].size, insideIndex)
        iterate()
    }

    private fun iterate() {
        // A negative insideIndex steps back to the last item of the previous group (index 2,
        // insideIndex -1, group 1 of 3 items gives index 1, insideIndex 2); in the first group it
        // is clamped to 0.
        if(insideIndex < 0 && index > 0) {
            index--
            insideIndex = announcements[index].size - 1
        } else {
            if(insideIndex < 0) {
                insideIndex = 0
            }
        }

        this@AnnouncementViewPresenter.announcement =
                announcements[index][insideIndex]
        view.resetAnnouncement(announcements[index][insideIndex], insideIndex)
    }

    private fun readAnnouncement() {
        if (announcement?.isViewed == true) {
            return
        }

        with(announcement!!) {
            if (id in viewedStories) {
                return
            }
            // Added to subscriptions so onDisposed can cancel it; the id is recorded only on
            // success, so a failed request is retried on the next move.
            subscriptions += readAnnouncement.execute(ReadAnnouncement.Params(id))
                    .subscribe({
                        viewedStories.add(id)
                        Timber.i("I have read ${announcement!!.id}")
                    }, {
                        Timber.e(it)
                    })
        }
    }

    fun onNext() {
        readAnnouncement()
        // Incremented before the check: at insideIndex 2 in a group of 3 it becomes 3, which moves
        // to the next group or finishes after the last one.
        if(++insideIndex >= announcements[index].size) {
            if(index < announcements.size - 1) {
                displayNext()
            } else {
                finish()
            }
        } else {
            iterate()
        }
    }

    fun onPrevious() {
        readAnnouncement()
        // At insideIndex 0 this becomes -1, which finishes in the first group and otherwise moves
        // to the previous group.
        if(--insideIndex < 0) {
            if(index == 0) {
                finish()
            } else {
                displayPrevious()
            }
        } else {
            if (insideIndex >= announcements[index].size) {
                finish()
            } else {
                iterate()
            }
        }
    }

    /**
     * Both moves reset insideIndex to 0 and go through start, so the view gets the new group's tab
     * count before the item is shown.
     */
    private fun displayNext() {
        index += 1
        insideIndex = 0
        start()
    }

    private fun displayPrevious() {
        index -= 1
        insideIndex = 0
        start()
    }

    /**
     * Pending read requests are left running; onDisposed cancels them when the screen goes.
     */
    fun finish() {
        view.finished(viewedStories)
    }

    fun onDisposed() {
        subscriptions.dispose()
    }

    interface View {
        fun addTabs(length: Int, start: Int)
        fun resetAnnouncement(announcement: Announcement, index: Int)
        fun finished(stories: ArrayList<Long>)
    }

}
