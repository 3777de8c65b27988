/*
 * Renders each poll answer as a row in a RecyclerView through an adapter delegate. It shows the
 * answer text, a percentage and a progress bar, and in detailed mode up to three voter avatars.
 * onCreateViewHolder attaches listeners once per holder, and they report adapterPosition at tap
 * time. onBindViewHolder fills the row and replaces the row-wide click listener on every bind so
 * that it captures the current item. Percentages come from the shared PollOptionsManager, so
 * setPollData must run before any row is bound, or the lateinit options throws on first access.
 */
package ru.brivavia.publications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onCheckedChange

import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.network.response.publications.PostResponse
import ru.kingdom.R

import timber.log.Timber

/**
 * callback receives the adapter position whenever the vote state of a row is changed by the user.
 * callbackUserList receives the position when the details area is tapped; when it is null, those
 * taps do nothing.
 */
class PollOptionDelegate(val context: Context, private val selectManager: PollOptionsManager,
                         private val callback: ((position: Int) -> Unit), private val callbackUserList: ((position: Int) -> Unit)? = null) :
    AbsListItemAdapterDelegate<PollOptionDelegate.Option, Any, PollOptionDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Claims only Option items, so other delegates can render the other kinds of entry in the same
     * mixed list.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Option
    }

    /**
     * These listeners outlive any single bind, so they read adapterPosition when clicked instead
     * of holding an item.
     */
    override fun onCreateViewHolder(parent: ViewGroup) = Holder(inflater.inflate(R.layout.item_poll_option, parent, false)).apply {
        // isChecked is also set in code, at bind time and by the row click, and those changes fire
        // this listener too; the isPressed test limits the callback to a direct touch on the
        // checkbox.
        cbVoted.onCheckedChange { _, _ ->
            if (cbVoted.isPressed) callback(adapterPosition)
        }
        // Repeated taps are ignored until delayMs has passed
        llDetails.setOnClickListener(object : View.OnClickListener {
            // Each listener instance owns its own flag, so the debounce is separate for every view
            // in every holder.
            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    callbackUserList?.invoke(adapterPosition)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        // There is no isVotingBlocked check here: on a blocked item, isEnabled is false, and a
        // disabled view does not deliver clicks.
        ivVoted.setOnClickListener(object : View.OnClickListener {
            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    callback(adapterPosition)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }

    /**
     * Payloads are ignored, so every bind redraws the whole row.
     */
    override fun onBindViewHolder(item: Option, holder: Holder, payloads: MutableList<Any>) {
        with(holder) {
            tvAnswer.text = item.text

            // The value is a truncated integer share of all votes: with 1 and 2 votes, the rows
            // show 33 and 66.
            val percent = selectManager.getProgress(item)
            tvPercent.text = context.getString(R.string.publications_poll_percent, percent)
            tvPercent.invalidate()

            Timber.i("Voted item: ${item.isVoted}")

            // A new listener is created on each bind so that it sees this item's isVotingBlocked,
            // which also resets the debounce flag.
            llBase.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // On a blocked item the tap is swallowed, but the delay still runs before
                        // the next tap is accepted.
                        if (!item.isVotingBlocked) {
                            // The checkbox is flipped before the callback, even on single-choice
                            // rows where it is GONE; a programmatic change does not count as
                            // pressed, so the checkbox listener does not fire a second callback.
                            cbVoted.isChecked = !cbVoted.isChecked
                            callback(adapterPosition)
                        }
                        view.postDelayed({ notClicked = true }, delayMs)
                    }
                }
            })
            if (item.isMultichoice) {
                cbVoted.visibility = VISIBLE
                ivVoted.visibility = GONE
                cbVoted.isChecked = item.isVoted
            } else {
                cbVoted.visibility = GONE
                ivVoted.visibility = VISIBLE
                // The next line overrides this choice, giving three icons: voted, not voted, and
                // voted-but-blocked.
                if (item.isVoted) ivVoted.setImageResource(R.drawable.ic_voted_poll) else ivVoted.setImageResource(R.drawable.ic_voted_not_voted)
                if (item.isVoted && item.isVotingBlocked) ivVoted.setImageResource(R.drawable.ic_voted_poll_inactive)
            }

            // Both controls are disabled whether or not they are visible, so a later rebind can
            // switch the mode without leaving a stale enabled state.
            cbVoted.isEnabled = !item.isVotingBlocked
            ivVoted.isEnabled = !item.isVotingBlocked

            // Detailed mode runs after the choice-mode branch and hides both vote controls it just
            // set up.
            if(item.isDetailed){
                cbVoted.visibility = GONE
                ivVoted.visibility = GONE
                // Voters without a photo are dropped and duplicate URLs are collapsed, so the
                // avatar count can be lower than votesCount.
                val voters = item.voted.mapNotNull { it.urlPhoto }.distinct()
                llDetails.visibility = VISIBLE
                // votesCount both picks the plural form and fills the number.
                tvPollVotes.text = context.resources.getQuantityString(R.plurals.publications_votes_count, item.votesCount, item.votesCount)
                // Every branch sets the visibility of every avatar view because holders are
                // recycled. Four or more distinct photos fall into else, which shows only the
                // first three.
                when(voters.size) {
                    0 -> { llAvatarBox.visibility = GONE; ivChevron.visibility = GONE }
                    1 -> { llAvatarBox.visibility = VISIBLE; ivPhoto1.visibility = VISIBLE; ivPhoto2.visibility = GONE; ivPhoto3.visibility = GONE; ivChevron.visibility = VISIBLE
                        ImageLoader.loadAsCircular(ivPhoto1, voters[0])
                    }
                    2 -> { llAvatarBox.visibility = VISIBLE; ivPhoto1.visibility = VISIBLE; ivPhoto2.visibility = VISIBLE; ivPhoto3.visibility = GONE; ivChevron.visibility = VISIBLE
                        ImageLoader.loadAsCircular(ivPhoto1, voters[0])
                        ImageLoader.loadAsCircular(ivPhoto2, voters[1])
                    }
                    else -> { llAvatarBox.visibility = VISIBLE; ivPhoto1.visibility = VISIBLE; ivPhoto2.visibility = VISIBLE; ivPhoto3.visibility = VISIBLE; ivChevron.visibility = VISIBLE
                        ImageLoader.loadAsCircular(ivPhoto1, voters[0])
                        ImageLoader.loadAsCircular(ivPhoto2, voters[1])
                        ImageLoader.loadAsCircular(ivPhoto3, voters[2])
                    }
                }
            } else {
                // The avatar views keep whatever visibility a previous bind gave them; they are
                // hidden only through their parent.
                llDetails.visibility = GONE
            }
            // The bar uses the same truncated percent as the text.
            progressBar.progress = percent
        }
    }

    /**
     * optionIndex indexes into the list given to PollOptionsManager.setPollData; an index outside
     * it makes getProgress throw.
     */
    class Option (val text: String,
                  val optionIndex: Int,
                  val voted: ArrayList<PostResponse.ShortUserInfo>,
                  val votesCount: Int,
                  val isMultichoice: Boolean = false,
                  val isDetailed: Boolean = false,
                  val isVoted: Boolean = false,
                  val isVotingBlocked: Boolean = false)

    /**
     * Views are looked up once when the holder is created and then reused on each bind.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAnswer: TextView = itemView.findViewById(R.id.tvAnswer)
        val llBase: LinearLayout = itemView.findViewById(R.id.llBase)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val tvPercent: TextView = itemView.findViewById(R.id.tvPercent)
        val ivVoted: ImageView = itemView.findViewById(R.id.ivVoted)
        val cbVoted: CheckBox = itemView.findViewById(R.id.cbVoted)
        val rlVoted: RelativeLayout = itemView.findViewById(R.id.rlVoted)
        val llDetails: LinearLayout = itemView.findViewById(R.id.llDetails)
        val llAvatarBox: LinearLayout = itemView.findViewById(R.id.llAvatarBox)
        val ivPhoto1: ImageView = itemView.findViewById(R.id.ivPhoto1)
        val ivPhoto2: ImageView = itemView.findViewById(R.id.ivPhoto2)
        val ivPhoto3: ImageView = itemView.findViewById(R.id.ivPhoto3)
        val ivChevron: ImageView = itemView.findViewById(R.id.ivChevron)
        val tvPollVotes: TextView = itemView.findViewById(R.id.tvPollVotes)
    }
}
