/*
 * Shows one education entry of a resume. createIntent stores a University in the intent as its
 * string form. onCreate parses it back with toUniversity and hands it to
 * ResumeUniversityPresenter, whose start() calls showContent. showContent switches to the main
 * view and fills in the title, the description and the completion date. The cross-fade animator
 * and the load and error views are set up before the presenter starts, because showContent and
 * showLoading switch between those views.
 */
package ru.brivavia.user.resume.education

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_university_info.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.University
import ru.brivavia.users.toUniversity
import ru.brivavia.utils.DateUtil
import ru.kingdom.R

class ResumeUniversityActivity : BaseActivity(), LoadState, ResumeUniversityPresenter.View {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    private lateinit var presenter: ResumeUniversityPresenter

    override val mainView: View get() = vgRoot

    companion object {

        const val EXTRA_UNIVERSITY = "EXTRA_UNIVERSITY"

        fun createIntent(context: Context, uni: University): Intent {
            val intent = Intent(context, ResumeUniversityActivity::class.java)
            // The University is passed as its toString text, and onCreate reads it back with
            // toUniversity, so the two formats must stay in step.
            intent.putExtra(EXTRA_UNIVERSITY, uni.toString())
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_university_info)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        setListeners()

        Amplitude.getInstance().logEvent("Opened ResumeUniversityActivity")

        presenter = ResumeUniversityPresenter(
                this,
                intent.getStringExtra(EXTRA_UNIVERSITY)?.toUniversity(),
                Injection.uiScheduler
        )
        // Called last, after the layout and state views exist, because start may call showContent
        // right away.
        presenter.start()
    }

    override fun showContent(uni: University) {
        switchToMain(true)
        tvDescription.text = uni.description
        tvUniversity.text = uni.title
        // dateCompletion is required here (!!). Its time is in milliseconds and is divided by 1000
        // to give seconds for DateUtil, so 1500000000000 becomes 1500000000.
        tvYear.text = DateUtil.getDateStringFromTimestamp(this, uni.dateCompletion!!.time / 1000)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    fun setListeners() {
    }

    override fun reloadAction() {
    }
}
