/*
 * Holds the current poll's options for PollOptionDelegate and computes each option's percentage of
 * all votes; setPollData must be called before getProgress.
 */
package ru.brivavia.publications

import ru.brivavia.base.DelegationAdapter

class PollOptionsManager(private val adapterPoll: DelegationAdapter) {
    private var isMultichoice: Boolean = false
    private var isAllowedAddingVariants: Boolean = false
    private lateinit var options: List<Post.PollOption>

    fun setPollData(options: List<Post.PollOption>, isMultichoice: Boolean, isAllowedAddingVariants: Boolean) {
        this.options = options
        this.isAllowedAddingVariants = isAllowedAddingVariants
        this.isMultichoice = isMultichoice
    }

    /**
     * Sums all vote counts on every call. For example, 3 out of 8 votes gives 37, and a poll with
     * no votes gives 0 instead of dividing by zero.
     */
    fun getProgress(item: PollOptionDelegate.Option): Int {
        val currentProgress = options[item.optionIndex].votes.count.toDouble()
        val maxProgress = options.map { it.votes.count }.sum().toDouble()
        if (maxProgress != 0.0) {
            return (currentProgress * 100 / maxProgress).toInt()
        } else return 0
    }
}
