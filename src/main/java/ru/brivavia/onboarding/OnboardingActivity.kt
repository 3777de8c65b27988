/*
 * Shows the onboarding slides in an AppIntro screen and leaves the decisions to
 * OnboardingPresenter. onCreate creates the presenter with this activity as its View and calls
 * start. The presenter then adds slides back through addNewSlide. Pressing Skip or Done asks the
 * presenter to save the viewed state. After that save finishes, the presenter calls goToMain.
 */
package ru.brivavia.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.github.paolorotolo.appintro.model.SliderPage

import ru.brivavia.main.MainActivity

/**
 * Onboarding screen
 */
class OnboardingActivity : AppIntro(), OnboardingPresenter.View {

    companion object {
        fun createIntent(context: Context) = Intent(context, OnboardingActivity::class.java)
    }

    lateinit var presenter: OnboardingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = OnboardingPresenter(this)
        presenter.start()
    }

    override fun addNewSlide(slider: SliderPage) {
        addSlide(AppIntroFragment.newInstance(slider))
    }

    override fun goToMain() {
        navigateTo(MainActivity.createIntent(this))
    }

    /**
     * Finishing right after starting the next screen removes onboarding from the back stack, so
     * Back cannot return to it.
     */
    private fun navigateTo(intent: Intent) {
        startActivity(intent)
        finish()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        presenter.saveViewed()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        presenter.saveViewed()
    }
}
