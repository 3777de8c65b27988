/*
 * Shows a read-only resume screen for one user, with name, position, birthday, about-me and hobby
 * text plus education and work lists, and lets the viewer download the CV as a PDF or, on their
 * own resume, open the editor. The activity builds the views and a ResumePresenter, then serves as
 * its View: the presenter loads the profile and calls back with showLoading, showContent or
 * showError and then onMyUserLoaded, which fills the text fields and both adapters. Tapping a list
 * row opens a detail screen, and returning from a screen started for a result reloads the profile.
 */
package ru.brivavia.user.resume

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_resume.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.getDp
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.resume.delegates.UniversityDelegate
import ru.brivavia.user.resume.delegates.WorkDelegate
import ru.brivavia.user.resume.education.ResumeUniversityActivity
import ru.brivavia.user.resume.work.ResumeWorkActivity
import ru.brivavia.user.settings.about_me.AboutMeSettingsActivity
import ru.brivavia.users.BigUser
import ru.brivavia.users.University
import ru.brivavia.users.Work
import ru.brivavia.utils.DateUtil
import ru.brivavia.utils.FileHandlingUtils
import ru.kingdom.R

class ResumeActivity : BaseActivity(), LoadState, ResumePresenter.View {

    companion object {
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        /**
         * Request code for the editor; onActivityResult never checks it.
         */
        const val REQUEST_EDIT = 0

        /**
         * The id is read back in onCreate, where a missing extra becomes -1.
         */
        fun createIntent(context: Context, userId: Long): Intent {
            return Intent(context, ResumeActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
            }
        }
    }

    private lateinit var presenter: ResumePresenter
    private val workAdapter = DelegationAdapter()
    private val universityAdapter = DelegationAdapter()


    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override val mainView: View get() = vgRoot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resume)
        // Load and error views are set up before the presenter exists because presenter.start() at
        // once calls showLoading.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        switchToLoad(false)
        setupRecyclerView()
        Amplitude.getInstance().logEvent("Opened ResumeActivity")

        // The presenter is created after all views and adapters so every callback target already
        // exists.
        presenter = ResumePresenter(
                this,
                intent.getLongExtra(EXTRA_USER_ID, -1),
                Injection.provideAuthDataSource(this),
                Injection.provideGetBigUser(),
                Injection.provideDownloadCV(),
                Injection.uiScheduler
        )
        presenter.start()
    }

    /**
     * Receives a URI to a file the presenter wrote into the app cache and opens it as a PDF.
     */
    override fun openDownloadedAttachment(uri: Uri) {
        FileHandlingUtils.openDownloadedAttachment(this, uri, "application/pdf")
    }


    fun setupRecyclerView() {
        rvEducation.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvWorkExperience.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        rvEducation.adapter = universityAdapter
        rvWorkExperience.adapter = workAdapter

        // Row callbacks get only a position and cast the adapter item at it, which holds because
        // onMyUserLoaded fills each adapter with only University or only Work items.
        universityAdapter.delegatesManager.addDelegate(UniversityDelegate(
                context = this,
                callback = { position -> openUniversityDetails(universityAdapter.items[position] as University) }
        ))
        workAdapter.delegatesManager.addDelegate(WorkDelegate(
                context = this,
                callback = { position -> openWorkDetails(workAdapter.items[position] as Work) }
        ))

        // One decorator instance is shared by both lists.
        val itemDecoration = createItemDivider()

        rvEducation.addItemDecoration(itemDecoration)
        rvWorkExperience.addItemDecoration(itemDecoration)
    }

    /**
     * Divider in the dark_divider color with thickness argument 1f, inset 16dp on left and right
     * and not at all vertically.
     */
    private fun createItemDivider(): LineDividerDecorator {
        val dividerColor = ContextCompat.getColor(this, R.color.dark_divider)
        val dividerMargin = getDp(16f)
        val dividerPadding = Rect(dividerMargin, 0, dividerMargin, 0)
        val itemDivider = LineDividerDecorator(dividerColor, 1f, dividerPadding)

        return itemDivider
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_resume, menu)

        // Edit is offered only when the viewed user id equals the signed-in id the presenter read;
        // this needs presenter to be initialized already.
        menu.findItem(R.id.action_edit).isVisible = presenter.myUserId == presenter.userId

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_download -> {
                presenter.download()
                return true
            }

            R.id.action_edit -> {
                // Started for a result so that onActivityResult reloads the resume when the editor
                // returns.
                startActivityForResult(AboutMeSettingsActivity.createIntent(this), REQUEST_EDIT)
                return true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun openUniversityDetails(place: University) {
        startActivity(ResumeUniversityActivity.createIntent(this, place))
    }

    private fun openWorkDetails(place: Work) {
        startActivity(ResumeWorkActivity.createIntent(this, place))
    }

    /**
     * Replaces both lists whole, then fills each text field, showing "-" when a value is empty, or
     * null for the nullable fields.
     */
    override fun onMyUserLoaded(user: BigUser) {
        universityAdapter.replaceAll(user.info.educations)
        workAdapter.replaceAll(user.info.workExperiences)

        tvName.text = if (user.firstName.isEmpty()) "-" else user.firstName
        tvLastName.text = if (user.lastName.isEmpty()) "-" else user.lastName
        tvSubdivision.text = if (user.subdivision.isNullOrEmpty()) "-" else user.subdivision
        tvTitle.text = if (user.position.isNullOrEmpty()) "-" else user.position
        tvAboutMe.text = if (user.info.aboutMe.isNullOrEmpty()) "-" else user.info.aboutMe
        tvHobby.text = if (user.info.hobby.isNullOrEmpty()) "-" else user.info.hobby
        // The birth date's time value is divided by 1000 before formatting, e.g. 1500000000000
        // becomes 1500000000; a null birth date shows "-".
        tvBirthday.text = user.info.birthDate?.run {
            DateUtil.getDateStringFromTimestamp(this@ResumeActivity, this.time / 1000)
        } ?: "-"
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    /**
     * A null message leaves the error text empty.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Retry from the error state reloads only the profile, not a failed download.
     */
    override fun reloadAction() {
        presenter.getProfile()
    }

    /**
     * Reloads after any returning activity, whatever the request or result code, so edits made in
     * the editor appear.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.start()
    }

    /**
     * The presenter is stopped before the activity's own teardown runs.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
}
