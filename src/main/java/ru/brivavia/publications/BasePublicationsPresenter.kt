/*
 * Holds shared presenter logic for publication lists: poll voting, adding poll options, showing
 * errors, and checks on authorship and editability. changeVoteState toggles an option and either
 * caches the result in mapping or sends it at once through votePost. onVoteButtonClick later sends
 * a cached list. Network results come back on the main thread and go to View.changePoll; failures
 * are only logged.
 */
package ru.brivavia.publications

import androidx.collection.LongSparseArray

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.ArrayList
import java.util.Locale

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

abstract class BasePublicationsPresenter(
    private val view: View,
    private val addOption: AddOption,
    private val updateVotedOptions: UpdateVotedOptions,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Must be assigned before isAuthorMyUser runs, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var myUser: User

    /**
     * Key is the adapter position; value is the list of option indices held for that poll.
     */
    val mapping = mutableMapOf<Int, List<Int>>()

    protected fun removeChangeBlock(changeBlocks: LongSparseArray<Boolean>, key: Long) {
        // indexOfKey returns a negative value when the key is absent, so a missing key is ignored.
        val changeIndex = changeBlocks.indexOfKey(key)
        if (changeIndex >= 0) {
            changeBlocks.delete(changeBlocks.keyAt(changeIndex))
        }
    }

    fun onVoteButtonClick(post: Post, position: Int) {
        Timber.i("Mapping: $mapping, position: $position")
        Timber.i("Keys: ${mapping.keys}")
        // Nothing is sent unless a selection was cached for this position.
        if (position !in mapping.keys) {
            return
        }

        val currentVotes = mapping[position] ?: emptyList()
        val isRepost = post.sharedMessages.data.isNotEmpty()
        // A repost's poll belongs to the shared message, so the vote goes to its id.
        val id = if (isRepost) post.sharedMessages.data[0].id else post.id
        votePost(id, currentVotes, isRepost, position)
    }

    private fun saveUpdateToCache(updatedVotes: List<Int>, adapterPosition: Int) = with(mapping) {
        val initVotes = this[adapterPosition] ?: emptyList()

        // Keeps the symmetric difference of stored and new votes. Stored [1, 2] with update [2, 3]
        // gives intersect {2}; the joined list [1, 2, 2, 3] loses both 2s, and [1, 3] is stored.
        val intersect = initVotes.intersect(updatedVotes.toSet())
        val additionToInit = ArrayList(initVotes + updatedVotes).apply {
            removeAll(intersect)
        }.toList()

        put(adapterPosition, additionToInit)
    }

    fun addNewPollOption(item: Post, text: String, adapterPosition: Int) {
        // A post without its own pollData is treated as a repost, and the option goes to the first
        // shared message, which must be a Post.
        val isRepost = item.pollData == null
        val postId =
            if (item.pollData == null) (item.sharedMessages.data[0] as Post).id else item.id
        subscriptions += addOption
            .execute(AddOption.Params(postId, text))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.changePoll(adapterPosition, it, isRepost)
            }, {
                Timber.e(it)
            })
    }

    fun changeVoteState(
        post: Post,
        options: List<Int>,
        clickedItem: Any,
        optionIndex: Int,
        adapterPosition: Int,
        pollOptionsManager: PollOptionsManager,
        isRepost: Boolean,
        isMultipleChoice: Boolean
    ) {
        // Toggles optionIndex. For multiple choice, options [0, 2] with index 2 give [0], and with
        // index 1 give [0, 2, 1]. For single choice, a voted index clears the list and any other
        // index replaces it, so [0] with index 1 gives [1].
        val updatedVotes = when {
            isMultipleChoice -> {
                val isVotedExistsId = optionIndex in options
                when {
                    isVotedExistsId -> options - optionIndex
                    !isVotedExistsId -> options + listOf(optionIndex)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            !isMultipleChoice -> {
                val isVotedExistsId = optionIndex in options
                when {
                    isVotedExistsId -> emptyList()
                    !isVotedExistsId -> listOf(optionIndex)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }

        Timber.i("Is multiple choice: $isMultipleChoice")
        if (isMultipleChoice) {
            // pollData must be non-null here. When no option of the post is marked voted, the new
            // selection is only cached in mapping and no request is made.
            val isAnyVotedExists =
                post.pollData!!.options.map { option -> option.votes.isVoted }.contains(true)
            if (!isAnyVotedExists) {
                Timber.i("Saving to cache")
                saveUpdateToCache(updatedVotes, adapterPosition)
                return
            }
        }

        votePost(post.id, updatedVotes, isRepost, adapterPosition)
    }

    fun votePost(postId: Long, update: List<Int>, isRepost: Boolean, adapterPosition: Int) {
        // An empty update overwrites the cached selection for this position with the empty list;
        // other updates leave mapping as it is.
        if (update.isEmpty()) {
            mapping[adapterPosition] = update
        }
        subscriptions += updateVotedOptions
            .execute(UpdateVotedOptions.Params(postId, update))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.changePoll(adapterPosition, it, isRepost)
            }, {
                Timber.e(it)
            })
    }

    protected fun processError(error: Throwable) {
        Timber.e(error)
        // Errors without a message or mentioning "paper" are not shown
        if (error.message?.toLowerCase(Locale.ROOT)?.contains("paper") == false) {
            view.showError(error.message)
        }
    }

    fun isAuthorMyUser(post: Post): Boolean {
        return post.author.id == myUser.id
    }

    fun isEditablePost(post: Post): Boolean {
        // True only when the post is marked editable and carries no poll, neither announcement
        // image, and no idea, badge or event.
        return !(!post.isEditable || post.pollData != null || post.announcementImages?.smallImage != null || post.announcementImages?.largeImage != null || post.ideaData != null || post.attachedBadge != null || post.eventData != null)
    }

    override fun start() {}

    interface View {
        fun changePoll(adapterPosition: Int, pollData: Post.PollData, isRepost: Boolean)

        fun showEmpty()

        fun showError(message: String?)
    }
}
