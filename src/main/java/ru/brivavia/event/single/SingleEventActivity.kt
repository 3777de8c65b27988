/*
 * Shows a single event: its title, date and place, the counts of sure and potential participants,
 * and three attendance buttons. onCreate builds a SingleEventPresenter from the event string
 * carried in the intent, then acts as its view. The presenter pushes data back through setInfo,
 * the count setters, setupButton, showMain and showError, while clicks are forwarded to the
 * presenter. Attendance status is the integer code 0, 1 or 2, and setupButton and the click
 * listeners must use the same mapping.
 */
package ru.brivavia.event.single

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_single_event.*

import org.jetbrains.anko.backgroundDrawable

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.getThemeAccentColor
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.participants.ParticipantsActivity
import ru.brivavia.event.participants.ParticipantsType
import ru.brivavia.events.Event
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

import timber.log.Timber

class SingleEventActivity : BaseActivity(), SingleEventPresenter.View, LoadState {

    private lateinit var singleEventPresenter: SingleEventPresenter

    /**
     * Declared lateinit, so reading either property before it is assigned throws
     * UninitializedPropertyAccessException; onCreate finishes the load-state setup before the
     * presenter starts and can call showError.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    /**
     * llBase is the content the load state switches to in showMain and away from in showError.
     */
    override val mainView: View
        get() = llBase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view properties used below resolve only after the layout is set, so this
        // call must come first.
        setContentView(R.layout.activity_single_event)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        // The listeners read singleEventPresenter only when clicked, so registering them before
        // the presenter is assigned is fine: clicks arrive after onCreate returns.
        setupListeners()


        Amplitude.getInstance().logEvent("Opened SingleEvent")

        // Throws NullPointerException if the extra is missing; createIntent always puts it.
        val event = intent.getStringExtra(EXTRA_EVENT)!!

        singleEventPresenter = SingleEventPresenter(this, event,
                Injection.provideChangeEventAttendanceStatus())
        singleEventPresenter.start()
    }

    /**
     * A retry from the error state repeats the same start call used for the first load.
     */
    override fun reloadAction() {
        singleEventPresenter.start()
    }

    /**
     * A null message sets empty text before switching to the error view.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showMain() {
        switchToMain(true)
    }

    override fun showPotentialCount(count: Int) {
        textViewPotentialParticipantsCount.text = count.toString()
    }

    override fun showSureCount(count: Int) {
        textViewParticipantsCount.text = count.toString()
    }


    override fun openParticipantsActivity(list: ArrayList<UserViewModel>,
                                          type: ParticipantsType
    ) {
        startActivity(ParticipantsActivity.createIntent(this, list, type))
    }

    // 0 - definitely going, 1 - not sure, 2 - not going
    override fun setupButton(status: Int) {
        // Each branch highlights one button and clears the other two, so only one stays chosen.
        // Any other value leaves all three unchanged. Example: 1 clears Not going and Sure and
        // highlights Not sure.
        when (status) {
            0 -> {
                Timber.i("Activating definitely going")
                deactivateNotGoing()
                activateSure()
                deactivateNotSure()
            }
            1 -> {
                Timber.i("Activating not sure")
                deactivateNotGoing()
                deactivateSure()
                activateNotSure()
            }
            2 -> {
                Timber.i("Activating not going")
                activateNotGoing()
                deactivateSure()
                deactivateNotSure()
            }
        }
    }

    /**
     * A chosen button gets the filled drawable and white text; a cleared one gets the outline
     * drawable and the theme accent color. The left, middle and right drawables match the buttons'
     * order: Sure, Not sure, Not going.
     */
    private fun activateSure() {
        rlSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_left_chosen)

        tvSure.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun deactivateSure() {
        rlSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_left_not_chosen)

        tvSure.setTextColor(this.getThemeAccentColor())
    }

    private fun activateNotSure() {
        rlNotSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_middle_chosen)
        tvNotSure.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun deactivateNotSure() {
        rlNotSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_middle_not_chosen)
        tvNotSure.setTextColor(this.getThemeAccentColor())
    }

    private fun activateNotGoing() {
        rlNotGoing.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_right_chosen)
        tvNotGoing.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun deactivateNotGoing() {
        rlNotGoing.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_right_not_chosen)

        tvNotGoing.setTextColor(this.getThemeAccentColor())
    }


    /**
     * date may be null, which leaves the date field empty.
     */
    override fun setInfo(place: String, date: String?, title: String) {
        textViewTitle.text = title
        textViewDate.text = date
        textViewPlace.text = place
    }


    private fun setupListeners() {
        // Each listener keeps its own notClicked flag. After a click, further clicks on that view
        // are ignored until the posted reset runs DEFAULT_DELAY_MS later. For example, a fast
        // double tap opens the participants screen once.
        relativeLayoutPotential.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    // The potential-participants block opens the NOT_SURE list, and the
                    // participants block opens the SURE list.
                    singleEventPresenter.openParticipantsActivity(ParticipantsType.NOT_SURE)
                    v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }

            var notClicked = true
        })

        relativeLayoutParticipants.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.openParticipantsActivity(ParticipantsType.SURE)
                    v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }

            var notClicked = true
        })

        rlNotGoing.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    // The codes passed here are 2 for Not going, 0 for Sure and 1 for Not sure,
                    // matching the branches of setupButton.
                    singleEventPresenter.clickedOnAttendance(2)
                    v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }

            var notClicked = true
        })

        rlSure.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.clickedOnAttendance(0)
                    v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }

            var notClicked = true
        })

        rlNotSure.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.clickedOnAttendance(1)
                    v.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }

            var notClicked = true
        })
    }

    companion object {
        /**
         * Intent key shared by createIntent, which writes it, and onCreate, which reads it.
         */
        private const val EXTRA_EVENT = "EXTRA_EVENT"

        /**
         * Создание интента для SingleEventActivity
         */
        fun createIntent(context: Context, event: Event): Intent {
            val intent = Intent(context, SingleEventActivity::class.java)
            // The event travels as its toString text, and the presenter receives that same string,
            // not the Event object.
            intent.putExtra(EXTRA_EVENT, event.toString())
            return intent
        }
    }
}
