/*
 * Builds onboarding slides from the release entries newer than a version number stored in the
 * default shared preferences. It also saves the app's current version code there once the user has
 * viewed them. start turns each entry into a SliderPage for the view. saveViewed writes the
 * version in the background and only then sends the view to the main screen.
 */
package ru.brivavia.onboarding

import androidx.core.content.ContextCompat

import com.github.paolorotolo.appintro.model.SliderPage

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.defaultSharedPreferences

import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.main.popups.GooglePlayController
import ru.kingdom.R

/**
 * presenter class for onboarding
 */
class OnboardingPresenter(private val view: View) : SubscriptionsPresenter() {

    interface View {
        fun addNewSlide(slider: SliderPage)
        fun goToMain()
    }

    companion object {
        private const val LAST_SEEN_VERSION = "LAST_SEEN_VERSION"

        /**
         * Defaults to 0 when nothing was saved, so on a fresh install every entry with a positive
         * release number counts as new.
         */
        private fun getLastSeen() = MainApp.instance.defaultSharedPreferences.getInt(LAST_SEEN_VERSION, 0)
        private fun saveLastSeen(): Completable {
            return Completable.fromCallable {
                // commit() writes synchronously, which is why saveViewed runs this Completable on
                // the io scheduler.
                MainApp.instance.defaultSharedPreferences.edit().putInt(LAST_SEEN_VERSION, MainApp.getVersionCode()).commit()
            }
        }

        /**
         * True when no entry has a release number above the saved version.
         */
        fun checkIfNoFeatures() = OnboardingEntry.getAvailableEntries(getLastSeen()).isEmpty()
    }

    override fun start() {
        // Subscribed without handlers, so its result is not waited for and does not affect the
        // slides.
        GooglePlayController.saveLastSeen().subscribe()
        val result = OnboardingEntry.getAvailableEntries(getLastSeen())
        (if (result.size > 7) result.takeLast(7) else result).forEach {
            val slide = SliderPage()
            // The entry's color value is resolved as a color resource ID against the application
            // context.
            slide.bgColor = ContextCompat.getColor(MainApp.instance, it.color)
            slide.title = MainApp.instance.getString(it.title)
            slide.description = MainApp.instance.getString(it.description)
            slide.titleColor = ContextCompat.getColor(MainApp.instance, R.color.grey900)
            slide.descColor = ContextCompat.getColor(MainApp.instance, R.color.grey850)
            slide.imageDrawable = it.icon

            view.addNewSlide(slide)
        }
    }

    fun saveViewed() {
        OnboardingPresenter.saveLastSeen()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Navigation waits for the write to finish, so the next check already reads the
                // new version.
                view.goToMain()
            }
    }
}
