/*
 * Loads the current user's profile for editing and saves the edits through a chain of update
 * calls. start runs getMe, which caches the user in bigUser and its birth date in birthday.
 * onSaveClick later sends birthday with the main user update and checks the new languages against
 * the cached user. The save chain updates the user, then languages, workplaces, universities and
 * year visibility, in that order. Any failure skips the remaining steps and goes to the error
 * callback.
 */
package ru.brivavia.user.settings.about_me

import io.reactivex.Completable
import io.reactivex.Scheduler

import java.util.Date

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.BigUser
import ru.brivavia.users.GetMyBigUser
import ru.brivavia.users.University
import ru.brivavia.users.UpdateLanguages
import ru.brivavia.users.UpdateMyUser
import ru.brivavia.users.UpdateUniversities
import ru.brivavia.users.UpdateWorkplaces
import ru.brivavia.users.UpdateYearVisibility
import ru.brivavia.users.Work
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class AboutMeSettingsPresenter(
    private val view: View,
    private val getMyBigUser: GetMyBigUser,
    private val updateLanguage: UpdateLanguages,
    private val updateUniversities: UpdateUniversities,
    private val updateWorks: UpdateWorkplaces,
    private val updateMyUser: UpdateMyUser,
    private val updateYearVisibility: UpdateYearVisibility,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Stays null until getMe succeeds. While it is null, no language string can match it, so
     * languages are always sent.
     */
    var bigUser: BigUser? = null
    /**
     * Set from the loaded profile. onSaveClick sends whatever value this holds when save is
     * clicked.
     */
    var birthday: Date? = null

    override fun start() {
        getMe()
    }

    private fun updateLanguage(language: String): Completable =
        if (language == bigUser?.info?.languages) {
            Completable.fromCallable { Timber.i("Same") }
        } else updateLanguage.execute(UpdateLanguages.Params(language))

    private fun updateUniversities(universities: List<University>): Completable =
        updateUniversities.execute(UpdateUniversities.Params(universities))

    private fun updateWorks(works: List<Work>): Completable =
        updateWorks.execute(UpdateWorkplaces.Params(works))

    fun onSaveClick(
        name: String,
        lastName: String,
        region: String,
        subdivision: String,
        position: String,
        aboutMe: String,
        hobby: String,
        languages: String,
        universities: List<University>,
        works: List<Work>,
        isHidingBirthday: Boolean
    ) {

        view.showLoading()

        val subscription = updateMyUser.execute(
            UpdateMyUser.Params(
                name, lastName, subdivision, position, birthday, aboutMe, hobby, region
            )
        )
            .andThen(updateLanguage(languages))
            .andThen(updateWorks(works))
            .andThen(updateUniversities(universities))
            .andThen(updateYearVisibility(isHidingBirthday))
            .observeOn(uiScheduler)
            .subscribe({
                view.goOut()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
        subscriptions += subscription
    }

    private fun updateYearVisibility(isHidingBirthday: Boolean): Completable =
        updateYearVisibility.execute(isHidingBirthday)

    private fun getMe() {
        view.showLoading()
        val subscription = getMyBigUser.execute(null)
            .observeOn(uiScheduler)
            .subscribe({
                bigUser = it
                birthday = it.info.birthDate
                // The two showContent overloads do different jobs: the first fills the form with
                // the loaded user, and the second switches the screen to its content state.
                view.showContent(it)
                view.showContent()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })

        subscriptions += subscription
    }


    interface View {

        fun showLoading()

        fun showContent(bigUser: BigUser)

        fun showContent()

        fun showError(it: String?)

        fun goOut()

    }
}
