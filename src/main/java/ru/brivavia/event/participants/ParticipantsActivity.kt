/*
 * Shows the users taking part in an event, or the users who might take part, as a list. The users
 * and the participants type come in through the intent built by createIntent. onCreate prepares
 * the load/error views and the list, sets the title from the type and then starts the presenter.
 * The presenter calls back with showParticipants or switchToEmpty. A tap on a row, or on its menu,
 * opens that user's profile.
 */
package ru.brivavia.event.participants

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.group.participants.GroupParticipantDelegate
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R
import ru.brivavia.app.R as AppR

import timber.log.Timber

class ParticipantsActivity : BaseActivity(), ParticipantsPresenter.View, LoadState {
    private var eventsAdapter = DelegationAdapter()
    private lateinit var typePresenter: ParticipantsPresenter

    /**
     * Unlike the fragment, this writes the message into the error text before switching to the
     * error state.
     */
    override fun showError(message: String) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * The participants list itself serves as the main content view for LoadState.
     */
    override val mainView: View get() = findViewById<RecyclerView>(AppR.id.rvParticipants)

    override fun reloadAction() {
        typePresenter.start()
    }

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    /**
     * The views and the list are set up before the presenter starts, so its synchronous callbacks
     * find a ready adapter and state views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_participants)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setupRecyclerView()

        Amplitude.getInstance().logEvent("Opened ParticipantsList")

        // Both extras are required; a missing list fails the !!, and a missing type fails the
        // non-null cast.
        val array = intent.getParcelableArrayListExtra<UserViewModel>(EXTRA_PARTICIPANTS_ARRAY)!!
        val type = intent.getSerializableExtra(EXTRA_TYPE) as ParticipantsType
        Timber.i("Array: $array")
        Timber.i("Type: $type")

        typePresenter = ParticipantsPresenter(this, array, type)

        setupTitle(type)

        typePresenter.start()
    }

    private fun setupTitle(type: ParticipantsType) {
        // The when is exhaustive over both types, so the title resource is always chosen: NOT_SURE
        // gives potential participants and SURE gives participants.
        val title = when (type) {
            ParticipantsType.NOT_SURE -> R.string.events_potential_participants
            ParticipantsType.SURE -> R.string.events_participants
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(title)
    }

    override fun switchToEmpty() {
        switchToEmpty(true)
    }

    companion object {

        const val EXTRA_PARTICIPANTS_ARRAY = "EXTRA_PARTICIPANTS_ARRAY"
        const val EXTRA_TYPE = "EXTRA_TYPE"

        /**
         * Puts the users and the type under the same keys that onCreate reads back.
         */
        fun createIntent(context: Context, users: ArrayList<UserViewModel>, type: ParticipantsType) =
                Intent(context, ParticipantsActivity::class.java).apply {
                    putExtra(EXTRA_PARTICIPANTS_ARRAY, users)
                    putExtra(EXTRA_TYPE, type)
                }
    }

    private fun setupRecyclerView() {
        // Both the row callback and the menu callback take the tapped position, cast the adapter
        // item at that position to UserViewModel and open the profile for its id.
        eventsAdapter.delegatesManager.addDelegate(GroupParticipantDelegate(this,
                Injection.provideColorGenerator(this),
                isShowingMenu = false,
                menuClickCallback = {
                    val model = eventsAdapter.getItems()[it] as UserViewModel

                    startActivity(UserProfileActivity.createIntent(this, model.id))
                },
                callback = {
                    val model = eventsAdapter.getItems()[it] as UserViewModel

                    startActivity(UserProfileActivity.createIntent(this, model.id))
                }
        ))
        findViewById<RecyclerView>(AppR.id.rvParticipants).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(AppR.id.rvParticipants).adapter = eventsAdapter
    }

    /**
     * Rows are appended and redrawn first; if the list is empty, the empty state is shown
     * afterwards.
     */
    override fun showParticipants(array: List<UserViewModel>) {
        eventsAdapter.addAll(array)
        eventsAdapter.notifyDataSetChanged()

        if (array.isEmpty()) switchToEmpty()
    }

}
