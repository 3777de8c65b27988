/*
 * Loads one user's full profile by id and hands it to a passive view. The view shows the loading
 * indicator first, then gets either setUserInfo on success or showError with the exception
 * message, both delivered on the UI scheduler.
 */
package ru.brivavia.user.more

import io.reactivex.Scheduler
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.BigUser
import ru.brivavia.users.GetBigUser
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class MoreInfoPresenter(
  private val view: View,
  val userId: Long,
  private val getBigUser: GetBigUser,
  private val authDataSource: AuthDataSource,
  @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

  interface View {

    /**
     * Set user info
     */
    fun setUserInfo(user: BigUser)

    /**
     * Show an error.
     */
    fun showError(message: String?)

    /**
     * Show the loading indicator.
     */
    fun showLoading()
  }

  override fun start() {
    view.showLoading()

    // The subscription is kept in the inherited subscriptions container, and observeOn moves both
    // callbacks onto uiScheduler because they touch the view.
    subscriptions.plusAssign(
      getBigUser.execute(GetBigUser.Params(userId))
        .observeOn(uiScheduler)
        .subscribe(
          { user ->
            view.setUserInfo(user)
          },
          { e ->
            Timber.e(e)
            view.showError(e.message)
          }
        )
    )
  }

  /**
   * Runs the same flow as start, so the loading indicator shows again before the new result
   * arrives.
   */
  fun reload() {
    start()
  }
}
