/*
 * Feeds the view the poll it was created with: start pushes the whole poll, then its mainHtml as
 * the title. Nothing is fetched, so every start shows the same data.
 */
package ru.brivavia.publications.poll.details

import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.publications.Post

class PollDetailsPresenter(
    val view: View,
    val authDataSource: AuthDataSource,
    val data: Post.PollData
) : SubscriptionsPresenter() {
    interface View {

        fun setPoll(poll: Post.PollData)

        fun setTitle(title: String)
    }

    val selfUserId = authDataSource.myUserId()

    override fun start() {
        view.setPoll(data)
        view.setTitle(data.mainHtml)
    }


    fun onDisposed() {
        stop()
    }
}
