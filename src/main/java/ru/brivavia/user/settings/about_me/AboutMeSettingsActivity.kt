/*
 * Lets the user edit their own profile: name fields, region, position, free-text sections, a
 * birth-year visibility switch and two lists, one of workplaces and one of universities. The
 * presenter loads a BigUser and pushes it into showContent, and Save sends the current field
 * values and list items back through onSaveClick. Each list ends with an AddButton item. Tapping
 * an entry or the button opens an editor activity for result, and onActivityResult then inserts,
 * replaces or removes the item. The birthday lives in presenter.birthday, is changed through a
 * DatePickerDialog and is shown by setTimeText.
 */
package ru.brivavia.user.settings.about_me

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_about_me.*

import ru.kingdom.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.resume.delegates.AddButton
import ru.brivavia.user.resume.delegates.AddButtonDelegate
import ru.brivavia.user.resume.delegates.UniversityDelegate
import ru.brivavia.user.resume.delegates.WorkDelegate
import ru.brivavia.user.settings.about_me.education.UniversitySettingsActivity
import ru.brivavia.user.settings.about_me.work.WorkSettingsActivity
import ru.brivavia.users.BigUser
import ru.brivavia.users.University
import ru.brivavia.users.Work
import ru.brivavia.users.toUniversity
import ru.brivavia.users.toWork
import ru.brivavia.utils.DateUtil

import timber.log.Timber

class AboutMeSettingsActivity : BaseActivity(), LoadState, AboutMeSettingsPresenter.View {

    /**
     * Both adapters hold mixed items: domain objects followed by one trailing AddButton. Save
     * filters them by type, so the button is never sent.
     */
    private val workAdapter = DelegationAdapter()
    private val universityAdapter = DelegationAdapter()

    private lateinit var presenter: AboutMeSettingsPresenter

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    companion object {
        fun createIntent(context: Context) : Intent {
            return Intent(context, AboutMeSettingsActivity::class.java)
        }

        /**
         * onActivityResult uses these codes to tell which list an editor result belongs to.
         */
        const val REQUEST_UNIVERSITY = 0
        const val REQUEST_WORK = 1
    }

    /**
     * The layout must be set before setListeners and setupRecyclerView, because they reach its
     * views. The presenter is created afterwards, but the listeners only touch it when clicked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_me)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setListeners()
        setupRecyclerView()

        Amplitude.getInstance().logEvent("Opened AboutMeSettingsActivity")

        presenter = AboutMeSettingsPresenter(
                this,
                Injection.provideGetMyBigUser(this),
                Injection.provideUpdateLanguages(),
                Injection.provideUpdateUniversities(),
                Injection.provideUpdateWorkplaces(),
                Injection.provideUpdateMyUser(this),
                Injection.provideUpdateYearVisibility(this),
                Injection.uiScheduler
        )
        presenter.start()
    }

    override fun showContent(bigUser: BigUser) {
        etName.setText(bigUser.firstName)
        etLastName.setText(bigUser.lastName)
        etRegion.setText(bigUser.region)
        etSubdivision.setText(bigUser.subdivision)
        etTitle.setText(bigUser.position)
        etAboutMe.setText(bigUser.info.aboutMe)
        etLanguages.setText(bigUser.info.languages)
        etHobby.setText(bigUser.info.hobby)

        // A null value means there is no visibility setting to show, so the switch is hidden. Its
        // isChecked state is still passed on save.
        val isHideBirthday = bigUser.info.isHiddenYearBirthDate
        if (isHideBirthday == null) {
            scHideBirthday.visibility = View.GONE
        } else {
            scHideBirthday.visibility = View.VISIBLE
            scHideBirthday.isChecked = isHideBirthday
        }

        // The AddButton goes in after the loaded items so it ends up last. New items from the
        // editors are inserted at index 0, which keeps it last.
        workAdapter.addAll(bigUser.info.workExperiences)
        workAdapter.add(AddButton(true))

        universityAdapter.addAll(bigUser.info.educations)
        universityAdapter.add(AddButton(false))

        setTimeText()
    }

    fun setupRecyclerView() {
        rvEducation.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvWorkExperience.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        rvEducation.adapter = universityAdapter
        rvWorkExperience.adapter = workAdapter

        // The click lambdas receive the adapter position. UniversityDelegate clicks pass that
        // position to the editor so the result can replace or remove the same row. The add button
        // passes -1, meaning "new item".
        universityAdapter.delegatesManager
                .addDelegate(UniversityDelegate(this) {
                    val university = universityAdapter.items[it] as University
                    openEditingUniversity(university, it)
                })
                .addDelegate(AddButtonDelegate(this) {
                    openEditingUniversity(null, -1)
                })

        workAdapter.delegatesManager
                .addDelegate(WorkDelegate(this) {
                    val work = workAdapter.items[it] as Work
                    openEditingWorkplace(work, it)
                })
                .addDelegate(AddButtonDelegate(this) {
                    openEditingWorkplace(null, -1)
                })

        val decorator = createItemDivider()
        rvEducation.addItemDecoration(decorator)
        rvWorkExperience.addItemDecoration(decorator)
    }

    private fun openEditingUniversity(university: University?, pos: Int) {
        startActivityForResult(UniversitySettingsActivity.createIntent(this, university, pos), REQUEST_UNIVERSITY)
    }

    override fun showError(message: String?) {
        switchToError(true)
        tvErrorMessage.text = message
    }

    private fun openEditingWorkplace(workplace: Work?, pos: Int) {
        startActivityForResult(WorkSettingsActivity.createIntent(this, workplace, pos), REQUEST_WORK)
    }

    /**
     * The divider line is 1 unit thick and inset 16dp on the left and right. The same decorator
     * instance is shared by both lists.
     */
    private fun createItemDivider(): LineDividerDecorator {
        val color = ContextCompat.getColor(this, R.color.dark_divider)
        val margin = DimensionUtils.getDp(16f)
        val rect = Rect(margin, 0, margin, 0)
        return LineDividerDecorator(color, 1f, rect)
    }

    fun setListeners() {
        // The notClicked flag belongs to this listener object. It swallows repeat taps until
        // DEFAULT_DELAY_MS has passed, so one quick double tap triggers only one onSaveClick.
        btnSave.setOnClickListener(object : View.OnClickListener {
            var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false

                    presenter.onSaveClick(
                            etName.text.toString(),
                            etLastName.text.toString(),
                            etRegion.text.toString(),
                            etSubdivision.text.toString(),
                            etTitle.text.toString(),
                            etAboutMe.text.toString(),
                            etHobby.text.toString(),
                            etLanguages.text.toString(),
                            universityAdapter.items.filterIsInstance<University>(),
                            workAdapter.items.filterIsInstance<Work>(),
                            scHideBirthday.isChecked
                    )

                    view.postDelayed({
                        notClicked = true
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }

        })

        // Uses the same per-listener debounce as Save, so a double tap cannot open two date
        // pickers.
        rlBirthday.setOnClickListener(object : View.OnClickListener {
            var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    getDate()

                    v.postDelayed({
                        notClicked = true
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })

        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        manager.showSoftInput(etName, 0)
        manager.showSoftInput(etLastName, 0)
        manager.showSoftInput(etRegion, 0)
        manager.showSoftInput(etSubdivision, 0)
        manager.showSoftInput(etTitle, 0)
        manager.showSoftInput(etAboutMe, 0)
        manager.showSoftInput(etHobby, 0)
        manager.showSoftInput(etLanguages, 0)
    }

    /**
     * The Calendar starts at presenter.birthday when it is set, otherwise at the current date, and
     * the dialog opens on that day. The callback changes the same Calendar and writes its time
     * back to the presenter. Months are zero-based, as Calendar expects.
     */
    private fun getDate() {
        val cal = Calendar.getInstance()
        val date = (presenter.birthday ?: null)
        if (date != null) cal.time = date
        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, myear, month, mDay ->
            cal.set(Calendar.YEAR, myear)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, mDay)

            presenter.birthday = (cal.time ?: null)

            setTimeText()
        }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        datePickerDialog.show()
    }

    /**
     * When no birthday is set, the label keeps its previous text.
     */
    private fun setTimeText() {
        presenter.birthday?.let {
            // Date.time is in milliseconds, while this call is given seconds. For example,
            // 1_500_000_000_000 ms becomes 1_500_000_000.
            tvBirthdayDateValue.text = DateUtil.getDateStringFromTimestamp(this, it.time / 1000)
        }
    }

    /**
     * Every touch hides the keyboard while any view has focus. The event is still passed on
     * normally, so taps on other controls keep working.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        currentFocus?.apply {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun goOut() {
        finish()
    }

    override fun reloadAction() {

    }

    /**
     * This is the view that switchToMain shows. switchToLoad and switchToError cross-fade away
     * from it.
     */
    override val mainView: android.view.View get() = llBase

    override fun showContent() {
        switchToMain(true)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    /**
     * resultCode is not checked; the outcome depends only on the extras. When data is null, the
     * position falls back to -1 and the extra is null, so nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_UNIVERSITY -> {
                val extraUniversity = data?.getStringExtra("EXTRA_UNIVERSITY")
                val position = data?.getIntExtra("EXTRA_POSITION", -1) ?: -1
                Timber.i("Position: $position, serialized: $extraUniversity")
                // A position of -1 with a non-empty string means a new item, which is put at the
                // top. A position of -1 with no string is ignored.
                if (position == -1) {
                    if (!extraUniversity.isNullOrEmpty()) {
                        universityAdapter.add(extraUniversity.toUniversity()!!, 0)
                    }
                } else {
                    // An existing row comes back with a string or without one. With a string, it
                    // is replaced by the edited item. Without one, it is removed: for example,
                    // position 2 with an empty extra deletes the third university. The !! throws
                    // if toUniversity returns null for a non-empty string.
                    if (!extraUniversity.isNullOrEmpty()) {
                        universityAdapter.replace(extraUniversity.toUniversity()!!, position)
                    } else {
                        universityAdapter.remove(position)
                    }
                }
            }
            REQUEST_WORK -> {
                val extraWork = data?.getStringExtra("EXTRA_WORK")
                val position = data?.getIntExtra("EXTRA_POSITION", -1) ?: -1
                // Follows the same rules as the university branch: -1 plus data inserts at the
                // top, a position plus data replaces, and a position without data removes that
                // workplace.
                if (position == -1) {
                    if (!extraWork.isNullOrEmpty()) {
                        workAdapter.add(extraWork.toWork()!!, 0)
                    }
                } else {
                    if (!extraWork.isNullOrEmpty()) {
                        workAdapter.replace(extraWork.toWork()!!, position)
                    } else {
                        workAdapter.remove(position)
                    }
                }
            }
        }
    }
}
