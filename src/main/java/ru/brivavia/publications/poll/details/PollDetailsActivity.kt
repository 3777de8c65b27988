/*
 * Shows a poll that arrives in the intent as JSON, laid out as a detailed option list, and opens
 * the voters screen for a tapped option. onCreate sets up the load and error views and decodes the
 * poll. It then builds the RecyclerView with its PollOptionsManager and PollOptionDelegate, and
 * creates and starts the presenter, which calls back setPoll and setTitle. A tap maps the adapter
 * position to the option's original index and then to PollVotersActivity. The presenter is stopped
 * through onDisposed in onDestroy.
 */
package ru.brivavia.publications.poll.details

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.android.synthetic.main.activity_poll_details.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.dp
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.PollOptionDelegate
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.poll.voters.PollVotersActivity
import ru.brivavia.publications.toJSON
import ru.brivavia.publications.toPollData
import ru.kingdom.R

class PollDetailsActivity : BaseActivity(), PollDetailsPresenter.View, LoadState {
    lateinit var presenter: PollDetailsPresenter
    private lateinit var pollSelectManager: PollOptionsManager
    private lateinit var pollDelegate: PollOptionDelegate
    private val adapterPoll = DelegationAdapter()

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    private var eventsAdapter = DelegationAdapter()
    override val mainView: View
        get() = rvPoll

    /**
     * The poll came with the intent, so a reload shows it again.
     */
    override fun reloadAction() {
        presenter.start()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_details)
        // These run after setContentView because mainView resolves to rvPoll, which exists only
        // once the layout is inflated.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        // The extra is required; a missing EXTRA_POLL throws here through !!.
        val intent = intent.getStringExtra(EXTRA_POLL)!!
        val poll = intent.toPollData()
        // setRecycler must come before presenter.start, because start calls setPoll, which uses
        // the lateinit pollSelectManager created in setRecycler.
        setRecycler()
        presenter = PollDetailsPresenter(this, Injection.provideAuthDataSource(this),poll)
        presenter.start()
    }


    /**
     * Called by the presenter with the poll's mainHtml; it attaches the toolbar as the support
     * action bar on each call before setting the title.
     */
    override fun setTitle(title: String) {
        setSupportActionBar(
            toolbar
        )
        val actionBar = supportActionBar
        actionBar?.title = title
    }

    /**
     * Устанавливает информацию об опросe
     * @param pollOptions список вариантов ответа на опрос
     * @param isMultichoice является ли опрос мультивыборным
     * @param isAllowedAddingVariants разрешено ли добавлять варианты
     * @param isAnon является ли опрос анонимным
     */
    internal fun setPollData(
        pollOptions: List<Post.PollOption>,
        isMultichoice: Boolean,
        isAllowedAddingVariants: Boolean,
        isAnon: Boolean
    ) {

        if (adapterPoll.items != pollOptions) {
            pollSelectManager.setPollData(
                pollOptions.toMutableList(),
                isMultichoice,
                isAllowedAddingVariants
            )


            // Each option keeps its position in pollOptions as optionIndex, which onGoingToVoters
            // uses to index presenter.data.options. For example, the third option gets optionIndex
            // 2.
            val adapterPollItems = pollOptions.mapIndexed { index, pollOption ->
                PollOptionDelegate.Option(
                    text = pollOption.text,
                    optionIndex = index,
                    voted = pollOption.votedUserDetails,
                    votesCount = pollOption.votes.count,
                    isMultichoice = isMultichoice,
                    isDetailed = true,
                    isVoted = pollOption.votes.isVoted,
                )
            }
            adapterPoll.replaceAll(adapterPollItems)
        }
    }

    /**
     * Looks up the option in the presenter's data, not in the adapter. It opens nothing for an
     * anonymous poll or for an option with zero votes.
     */
    private fun onGoingToVoters(optionIndex: Int) {
        val pollOption = presenter.data.options[optionIndex]
        val votesCount = pollOption.votes.count
        // Reads the post id stored under EXTRA_POST, defaulting to 0, and passes it as
        // publicationId.
        val pollVotersCount = intent.getLongExtra("EXTRA_POST",0)
        if (presenter.data.isAnon)
            return

        if (votesCount > 0) {
            startActivity(
                PollVotersActivity.createIntent(
                    context = this,
                    index = optionIndex,
                    publicationId = pollVotersCount,
                    title = pollOption.text
                )
            )
        }
    }

    private fun setRecycler() {
        // The cast of itemAnimator to SimpleItemAnimator throws if the default animator is
        // replaced; change animations are switched off on it.
        rvPoll.run {
            layoutManager = LinearLayoutManager(context)

            addItemDecoration(
                LineDividerDecorator(
                    0,
                    1f,
                    Rect(0, 0, 0, 8f.dp)
                )
            )

            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        }
        rvPoll.adapter = adapterPoll
        // The manager wraps the same adapter, so it is built after the adapter is attached and
        // before any setPollData call.
        pollSelectManager = PollOptionsManager(adapterPoll)
        // Both callbacks behave the same way. Each casts the item at the tapped position to Option
        // and opens that option's voters.
        pollDelegate = PollOptionDelegate(
            context = rvPoll.context,
            selectManager = pollSelectManager,
            callback = { position ->
                val option = (adapterPoll.items[position] as PollOptionDelegate.Option)
                onGoingToVoters(option.optionIndex)
            },
            callbackUserList = { position ->
                val option = (adapterPoll.items[position] as PollOptionDelegate.Option)
                onGoingToVoters(option.optionIndex)
            },
        )
        adapterPoll.delegatesManager.addDelegate(pollDelegate)
    }

    /**
     * Runs from presenter.start, both at creation and on each reloadAction, always with the poll
     * decoded from the intent.
     */
    override fun setPoll(poll: Post.PollData) {
        setPollData(
            poll.options,
            poll.isMultipleChoice,
            poll.allowAddOptions,
            poll.isAnon
        )
    }


    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter stop its subscriptions after the activity's own teardown.
        presenter.onDisposed()
    }

    companion object {
        const val EXTRA_POLL = "EXTRA_POLL"
        const val EXTRA_POST = "EXTRA_POST"

        /**
         * The poll travels as JSON under EXTRA_POLL and is decoded with toPollData in onCreate.
         * postId goes under EXTRA_POST and later becomes the voters screen's publicationId.
         */
        fun createIntent( context: Context, poll: Post.PollData, postId:Long) =
            Intent(context, PollDetailsActivity::class.java)
                .putExtra(EXTRA_POLL, poll.toJSON())
                .putExtra(EXTRA_POST, postId)
    }
}
