/*
 * Binds the eight expandable text fields of a publication card and gives each field its own
 * ViewMoreHelper. Each bind method first passes the text to the ViewMoreBinder to show or hide,
 * then asks it to update that field's helper with a post id. The helpers call back into this class
 * as their ViewMoreProcessor and use the Type they were built with to pick the matching TextView,
 * the stored text and the holder's id. Type, helper, TextView and holder field must therefore stay
 * paired the same way in every when below.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.widget.TextView

class ViewMoreBindHelper(context: Context, private val delegate: ViewMoreBinder) : ViewMoreHelper.ViewMoreProcessor {

    /**
     * One helper per Type. The Type given here is the key that getTextView, getText and setText
     * switch on when this helper calls back.
     */
    private val viewMoreHelperTitle = ViewMoreHelper(context, Type.TITLE, this)

    private val viewMoreHelperRepost = ViewMoreHelper(context, Type.REPOST_TITLE, this)

    private val viewMoreHelperBadge = ViewMoreHelper(context, Type.BADGE_DESCRIPTION, this)

    private val viewMoreHelperProblem = ViewMoreHelper(context, Type.IDEA_PROBLEM, this)

    private val viewMoreHelperSolution = ViewMoreHelper(context, Type.IDEA_SOLUTION, this)

    private val viewMoreHelperResults = ViewMoreHelper(context, Type.IDEA_RESULTS, this)

    private val viewMoreHelperAnnouncement = ViewMoreHelper(context, Type.ANNOUNCEMENT_TEXT, this)

    private val viewMoreHelperEventDescription = ViewMoreHelper(context, Type.EVENT_DESCRIPTION, this)

    /**
     * Resets all eight helpers, one clearStates call each.
     */
    internal fun clearViewMoreStates(){
        viewMoreHelperTitle.clearStates()
        viewMoreHelperRepost.clearStates()
        viewMoreHelperBadge.clearStates()
        viewMoreHelperProblem.clearStates()
        viewMoreHelperSolution.clearStates()
        viewMoreHelperResults.clearStates()
        viewMoreHelperAnnouncement.clearStates()
        viewMoreHelperEventDescription.clearStates()
    }

    internal fun bindBadgeDescription(holder: PublicationDelegate.Holder, title: String?, id: Long, parentPostId: Long?) {

        delegate.bindTextWithLinksOrHide(holder.tvBadgeDescription, title)
        // The badge is keyed by the parent post when there is one. For example, parentPostId 42
        // and id 7 give 42, while a null parentPostId gives 7.
        delegate.updateViewMoreHelper(viewMoreHelperBadge, holder, title, parentPostId ?: id)
    }

    internal fun bindTitle(holder: PublicationDelegate.Holder, title: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvTitle, title)
        delegate.updateViewMoreHelper(viewMoreHelperTitle, holder, title, id)
    }

    internal fun bindRepostTitle(holder: PublicationDelegate.Holder, title: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvRepostTitle, title)
        // Only the repost title passes isRepostTitle as true; every other field uses the default
        // false.
        delegate.updateViewMoreHelper(viewMoreHelperRepost, holder, title, id, true)
    }

    internal fun bindProblem(holder: PublicationDelegate.Holder, problem: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvProblem, problem)
        delegate.updateViewMoreHelper(viewMoreHelperProblem, holder, problem, id)
    }

    internal fun bindSolution(holder: PublicationDelegate.Holder, solution: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvSolution, solution)
        delegate.updateViewMoreHelper(viewMoreHelperSolution, holder, solution, id)
    }

    internal fun bindResults(holder: PublicationDelegate.Holder, results: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvResults, results)
        delegate.updateViewMoreHelper(viewMoreHelperResults, holder, results, id)
    }

    internal fun bindText(holder: PublicationDelegate.Holder, text: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvText, text)
        // Announcement text is shown in tvText, the same view that ANNOUNCEMENT_TEXT maps to in
        // getTextView.
        delegate.updateViewMoreHelper(viewMoreHelperAnnouncement, holder, text, id)
    }

    internal fun bindEventDescription(holder: PublicationDelegate.Holder, text: String?, id: Long) {

        delegate.bindTextWithLinksOrHide(holder.tvEventDescription, text)
        delegate.updateViewMoreHelper(viewMoreHelperEventDescription, holder, text, id)
    }

    /**
     * Both this when and the one in getText are expressions over the enum with no else branch, so
     * the compiler demands a branch for any new Type.
     */
    override fun getTextView(holder: PublicationDelegate.Holder, type: Type): TextView {
        return when(type) {
            Type.TITLE -> holder.tvTitle
            Type.REPOST_TITLE -> holder.tvRepostTitle
            Type.BADGE_DESCRIPTION -> holder.tvBadgeDescription
            Type.IDEA_PROBLEM -> holder.tvProblem
            Type.IDEA_SOLUTION -> holder.tvSolution
            Type.IDEA_RESULTS -> holder.tvResults
            Type.ANNOUNCEMENT_TEXT -> holder.tvText
            Type.EVENT_DESCRIPTION -> holder.tvEventDescription
        }
    }

    /**
     * Returns the copy stored on the holder through setText, not the TextView's current contents.
     */
    override fun getText(holder: PublicationDelegate.Holder, type: Type): String {
        return when(type) {
            Type.TITLE -> holder.title
            Type.REPOST_TITLE -> holder.repostTitle
            Type.BADGE_DESCRIPTION -> holder.badgeDescription
            Type.IDEA_PROBLEM -> holder.ideaProblem
            Type.IDEA_SOLUTION -> holder.ideaSolution
            Type.IDEA_RESULTS -> holder.ideaResults
            Type.ANNOUNCEMENT_TEXT -> holder.announcementText
            Type.EVENT_DESCRIPTION -> holder.eventDescription
        }
    }

    override fun setText(holder: PublicationDelegate.Holder, text: String, type: Type) {
        when(type) {
            Type.TITLE -> holder.title = text
            Type.REPOST_TITLE -> holder.repostTitle = text
            Type.BADGE_DESCRIPTION -> holder.badgeDescription = text
            Type.IDEA_PROBLEM -> holder.ideaProblem = text
            Type.IDEA_SOLUTION -> holder.ideaSolution = text
            Type.IDEA_RESULTS -> holder.ideaResults = text
            Type.ANNOUNCEMENT_TEXT -> holder.announcementText = text
            Type.EVENT_DESCRIPTION -> holder.eventDescription = text
        }
    }

    /**
     * A holder stores one postId that all eight Types share, so a setId made for one field changes
     * the id that every other helper reads.
     */
    override fun getId(holder: PublicationDelegate.Holder): Long {
        return holder.postId
    }

    override fun setId(holder: PublicationDelegate.Holder, id: Long) {
        holder.postId = id
    }

    /**
     * Display side, implemented by the owner of this helper; each bind method calls
     * bindTextWithLinksOrHide before updateViewMoreHelper.
     */
    interface ViewMoreBinder{
        fun bindTextWithLinksOrHide(textView: TextView, text: String?)
        fun updateViewMoreHelper(viewMoreHelper: ViewMoreHelper,
                                 holder: PublicationDelegate.Holder, title: String?, id: Long, isRepostTitle: Boolean = false)
    }

    /**
     * Names which holder view and text field a helper works on; each constant has exactly one
     * helper above.
     */
    enum class Type{
        TITLE,
        REPOST_TITLE,
        BADGE_DESCRIPTION,
        IDEA_PROBLEM,
        IDEA_SOLUTION,
        IDEA_RESULTS,
        ANNOUNCEMENT_TEXT,
        EVENT_DESCRIPTION
    }
}
