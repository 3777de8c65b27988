/*
 * Builds styled title text for publications. It inserts a group title into a string resource, or
 * lists assigned users as "@name" tags. Both color the inserted part with the theme accent color
 * and set it in a medium sans-serif face. getBadgeTitle can also make each name clickable with a
 * span from UserClickCallback, which reports that user.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View

import androidx.core.content.ContextCompat

import ru.brivavia.publications.Post
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

class PostTitleBindHelper {
    fun getIntoGroupTitle(context: Context, title: String): SpannableStringBuilder {
        val wholeText = context.getString(R.string.publications_into_group, title)
        // indexOf finds the first occurrence, so the styling covers wherever title first appears
        // in the formatted text.
        val indexOfGroupTitle = wholeText.indexOf(title)

        val spannableText = SpannableStringBuilder(wholeText)
        spannableText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, ThemeManager.accentColor)), indexOfGroupTitle, indexOfGroupTitle + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableText.setSpan(TypefaceSpan("sans-serif-medium"), indexOfGroupTitle, indexOfGroupTitle + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableText
    }

    fun getBadgeTitle(context: Context, assignedTo: List<Post.UserShortInfo>, onUserClick: ((Post.UserShortInfo) -> Unit)? = null): SpannableStringBuilder? {
        if(assignedTo.isEmpty()) return null
        var usersName = ""
        // Users are joined as "@name, @name" with no separator after the last; two users A and B
        // give "@A, @B".
        val smallList = assignedTo.dropLast(1)
        smallList.forEach {
            usersName += "@${it.fullName}, "
        }
        usersName += "@${assignedTo[assignedTo.size - 1].fullName}"
        val wholeText = context.getString(R.string.publications_badge_title, usersName)
        // Styling runs from the first "@" to the end of the text, so any resource text after the
        // names is styled too.
        val indexOfGroupTitle = wholeText.indexOf("@")

        val spannableText = SpannableStringBuilder(wholeText)
        spannableText.setSpan(TypefaceSpan("sans-serif-medium"), indexOfGroupTitle, wholeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, ThemeManager.accentColor)), indexOfGroupTitle, wholeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if(onUserClick != null) {
            // The search starts at the joined names, so resource text before them can't match a
            // tag; each later search starts after the previous tag, so repeated names map to
            // successive tags.
            var searchFrom = wholeText.indexOf(usersName)
            assignedTo.forEach {
                val tag = "@${it.fullName}"
                val tagIndex = wholeText.indexOf(tag, searchFrom)
                searchFrom = tagIndex + tag.length
                // A user without fullName gets no span, yet searchFrom has already moved past
                // their tag.
                val fullName = it.fullName ?: return@forEach
                // Each user attaches to its own "@name" in list order, after the previous one.
                val startIndex = tagIndex + 1
                // Starting one past the "@" makes only the name clickable.
                spannableText.setSpan(UserClickCallback(onUserClick, it).span, startIndex, startIndex + fullName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannableText
    }

    /**
     * Holds a ClickableSpan that captures the callback and one user, so each name reports its own
     * user.
     */
    class UserClickCallback(userClickedCallback: (Post.UserShortInfo) -> Unit, user: Post.UserShortInfo) {
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                userClickedCallback(user)
            }

            // Left empty so the span keeps the accent color and typeface set above instead of the
            // default link color and underline.
            override fun updateDrawState(ds: TextPaint) {}
        }
    }
}
