/*
 * Lets the user tick and untick users in a paged, searchable list, then returns the users added
 * and removed as the activity result. A caller builds the launch Intent with navigate or
 * navigateComplex. onCreate reads those extras, builds a ParticipantPresenter, wires the
 * RecyclerView with a ParticipantDelegate and infinite scrolling, and then starts the presenter.
 * The presenter reports back through onUsersLoaded and showError, and typed search text reaches
 * doSearch after a delay. Tapping the add bar puts the presenter's added and removed lists into
 * the result, which callers read with unpackAddedParticipants and unpackRemovedParticipants.
 */
package ru.brivavia.group.modify.addparticipant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_add_participant.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchWatcherListener
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.User
import ru.kingdom.R

class AddParticipantActivity : BaseActivity(),
        ParticipantDelegate.Callback,
        BaseSearchWatcherListener.SearchEventListener,
        ParticipantPresenter.View,
        LoadState {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override val mainView: View get() = vgMain

    lateinit var presenter: ParticipantPresenter
    /**
     * Holds the last trimmed query that was run, so a query that trims to empty does nothing until
     * a non-empty search has been made.
     */
    private var lastSearchQuery: String = ""

    private lateinit var adapter: AddParticipantAdapter
    private lateinit var participantDelegate: ParticipantDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_participant)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened AddParticipant")

        // Each string from navigateComplex is parsed back with User.fromJson; the result is null
        // when the extra is absent, as with navigate.
        val texts = intent.getStringArrayListExtra(EXTRA_TEXT_PARTICIPANTS)?.map {
            User.fromJson(it)
        }
        val needCheckInitial = intent.getBooleanExtra(EXTRA_NEED_CHECK_INITIAL, false)
        val participants = intent.getParcelableArrayListExtra<UserViewModel>(EXTRA_PARTICIPANTS)
        // The presenter must exist before initRecyclerView runs, because that method reads
        // presenter.needCheckInitial.
        presenter = ParticipantPresenter(
                view = this,
                needCheckInitial = needCheckInitial,
                initialParticipants = participants,
                initialParticipantsComplex = if (texts == null) {
                    null
                } else {
                    ArrayList(texts)
                },
                getMyOfflineUser = Injection.provideGetMyOfflineUser(this),
                loadUsersUseCase = Injection.provideLoadUsersUseCase(this),
                autocompleteUsersUseCase = Injection.provideAutompleteUsersUseCase(this),
                uiScheduler = Injection.uiScheduler)

        initRecyclerView()
        setListeners()

        // Needs participantDelegate from initRecyclerView; for example, the bar stays hidden when
        // no user starts checked.
        updateBtnAddCount(participantDelegate.checkedUsers.count())

        presenter.start()
    }

    private fun initRecyclerView() {
        rvUsers.layoutManager = LinearLayoutManager(this)

        adapter = AddParticipantAdapter()

        // Users start checked only when needCheckInitial is set. A launch from navigateComplex has
        // no EXTRA_PARTICIPANTS, so its list falls back to empty.
        val initialParticipants = if (presenter.needCheckInitial) {
            intent.getParcelableArrayListExtra<UserViewModel>(EXTRA_PARTICIPANTS)
                    ?: arrayListOf()
        } else {
            arrayListOf<UserViewModel>()
        }
        participantDelegate = ParticipantDelegate(this, initialParticipants, adapter, this)
        adapter.delegatesManager.addDelegate(participantDelegate)

        rvUsers.adapter = adapter

        // The scroll listener supplies the offset of the next page, and the presenter's result is
        // appended in onUsersLoaded.
        rvUsers.addOnScrollListener(InfiniteScrollListener(rvUsers, adapter) { offset ->
            presenter.loadUsers(offset)
        })
    }

    private fun setListeners() {
        etSearch.addTextChangedListener(BaseSearchWatcherListener(this, SEARCH_DELAY_MS))
        vgAddParticipants.onClick {
            DisplayUtils.hideSoftKeyboard(this@AddParticipantActivity)
            // Both branches write to the same two keys; the complex branch copies each list into a
            // new ArrayList before storing it.
            if (presenter.isComplex) {
                val intent = Intent()
                intent.putExtra(EXTRA_ADDED_PARTICIPANTS, ArrayList(presenter.getAddedParticipants()))
                intent.putExtra(EXTRA_REMOVED_PARTICIPANTS, ArrayList(presenter.getRemovedParticipants()))
                setResult(Activity.RESULT_OK, intent)
            } else {
                val intent = Intent()
                intent.putExtra(EXTRA_ADDED_PARTICIPANTS, presenter.getAddedParticipants())
                intent.putExtra(EXTRA_REMOVED_PARTICIPANTS, presenter.getRemovedParticipants())
                setResult(Activity.RESULT_OK, intent)
            }
            // setResult is called before finish so that the caller receives RESULT_OK together
            // with the extras.
            finish()
        }
    }

    override fun onItemClick(userViewModel: UserViewModel, isChecked: Boolean) {
        Amplitude.getInstance().logEvent("AddParticipant: clicked on item")

        // The count is taken from the delegate's checked set, not from the presenter.
        updateBtnAddCount(participantDelegate.checkedUsers.count())
        presenter.updateParticipantStatus(userViewModel, isChecked)
    }

    private fun updateBtnAddCount(count: Int) {
        // With zero users checked the bar is hidden, so an empty result can't be confirmed. With 3
        // checked, the label is formatted with 3.
        if (count == 0) {
            vgAddParticipants.visibility = View.GONE
        } else {
            vgAddParticipants.visibility = View.VISIBLE
            tvActionAdd.text = getString(R.string.group_add_participant_action_add, count)
        }
    }

    override fun onUsersLoaded(users: List<UserViewModel>) {
        switchToMain()
        // Adds to the existing items instead of replacing them, so scrolled pages build up;
        // doSearch clears the adapter when the query changes.
        adapter.addAll(users)
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }

    override fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("AddParticipant: searching")

        val newQuery = query.trim()
        // After trimming, "ann " following "ann" counts as the same query and leaves the list as
        // it is.
        if (newQuery == lastSearchQuery) return

        lastSearchQuery = newQuery
        adapter.clear()

        switchToLoad()

        // An empty query goes back to the plain user list, and any other query goes to
        // autocomplete.
        if (lastSearchQuery.isEmpty()) {
            presenter.loadUsers()
        } else {
            presenter.autocompleteUsers(lastSearchQuery)
        }
    }

    /**
     * The retry action from the error view shows the loading state and loads users again with no
     * offset.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.loadUsers()
    }

    companion object {

        private const val SEARCH_DELAY_MS: Long = 200
        private const val EXTRA_PARTICIPANTS = "ru.kingdom.EXTRA_PARTICIPANTS"
        private const val EXTRA_NEED_CHECK_INITIAL = "ru.kingdom.EXTRA_NEED_CHECK_INITIAL"

        private const val EXTRA_ADDED_PARTICIPANTS = "ru.kingdom.EXTRA_ADDED_PARTICIPANTS"
        private const val EXTRA_REMOVED_PARTICIPANTS = "ru.kingdom.EXTRA_REMOVED_PARTICIPANTS"
        private const val EXTRA_TEXT_PARTICIPANTS = "ru.kingdom.EXTRA_TEXT_PARTICIPANTS"

        /**
         * Plain mode passes parcelable view models and sets no text extra, so the presenter gets
         * null for its complex list.
         */
        fun navigate(context: Context, needCheckInitial: Boolean, participants: ArrayList<UserViewModel>): Intent {
            val intent = Intent(context, AddParticipantActivity::class.java)
            intent.putExtra(EXTRA_PARTICIPANTS, participants)
            intent.putExtra(EXTRA_NEED_CHECK_INITIAL, needCheckInitial)
            return intent
        }

        /**
         * Complex mode sends each user as a string, using its toString form; onCreate reads each
         * one back with User.fromJson.
         */
        fun navigateComplex(context: Context, needCheckInitial: Boolean, participants: ArrayList<User>): Intent {
            val intent = Intent(context, AddParticipantActivity::class.java)
            intent.putStringArrayListExtra(EXTRA_TEXT_PARTICIPANTS, ArrayList(participants.map { it.toString() }))
            intent.putExtra(EXTRA_NEED_CHECK_INITIAL, needCheckInitial)
            return intent
        }

        /**
         * Returns null when data is null or the extra is missing.
         */
        fun unpackAddedParticipants(data: Intent?): ArrayList<UserViewModel>? {
            return data?.getParcelableArrayListExtra(EXTRA_ADDED_PARTICIPANTS)
        }

        fun unpackRemovedParticipants(data: Intent?): ArrayList<UserViewModel>? {
            return data?.getParcelableArrayListExtra(EXTRA_REMOVED_PARTICIPANTS)
        }
    }
}
