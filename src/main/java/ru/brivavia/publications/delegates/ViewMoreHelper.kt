package ru.brivavia.publications.delegates

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import ru.brivavia.base.extensions.fromHtmlCompat
import ru.kingdom.R

/**
 * Collapses a long publication text to MAX_LINES lines with a "read more" link. The expanded
 * state is kept per post id, so a recycled holder shows each post as the user left it.
 */
class ViewMoreHelper(
    private val context: Context,
    private val type: ViewMoreBindHelper.Type,
    private val processor: ViewMoreProcessor
) {

    private val expandedIds = HashSet<Long>()

    fun clearStates() {
        expandedIds.clear()
    }

    /**
     * text is the HTML already shown in the holder's view for this type. A tap on the collapsed
     * text opens the post (onOpen); "read more" expands it in place, "collapse" folds it back and
     * scrolls to the post (onScroll).
     */
    fun makeTextViewResizable(
        holder: PublicationDelegate.Holder,
        text: String,
        id: Long,
        onOpen: () -> Unit,
        onScroll: () -> Unit
    ) {
        processor.setId(holder, id)
        processor.setText(holder, text, type)
        val textView = processor.getTextView(holder, type)
        textView.setOnClickListener { onOpen() }
        textView.post {
            // The holder may have been bound to another post before the layout pass.
            if (processor.getId(holder) != id || processor.getText(holder, type) != text) return@post
            show(holder, textView, id, onOpen, onScroll)
        }
    }

    private fun show(
        holder: PublicationDelegate.Holder,
        textView: TextView,
        id: Long,
        onOpen: () -> Unit,
        onScroll: () -> Unit
    ) {
        val full: Spanned = processor.getText(holder, type).fromHtmlCompat()
        textView.text = full
        val layout = textView.layout ?: return
        if (layout.lineCount <= MAX_LINES) return

        val result = SpannableStringBuilder()
        if (expandedIds.contains(id)) {
            result.append(full).append("\n")
            appendLink(result, context.getString(R.string.publications_view_less)) {
                expandedIds.remove(id)
                show(holder, textView, id, onOpen, onScroll)
                onScroll()
            }
        } else {
            val end = layout.getLineEnd(MAX_LINES - 1)
            result.append(full.subSequence(0, end).trimEnd()).append("… ")
            appendLink(result, context.getString(R.string.publications_view_more)) {
                expandedIds.add(id)
                show(holder, textView, id, onOpen, onScroll)
            }
        }
        textView.text = result
    }

    private fun appendLink(builder: SpannableStringBuilder, label: String, action: () -> Unit) {
        val start = builder.length
        builder.append(label)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action()

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.publications_view_more)
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Gives the helper the holder's view, stored text and post id of one Type.
     */
    interface ViewMoreProcessor {
        fun getTextView(holder: PublicationDelegate.Holder, type: ViewMoreBindHelper.Type): TextView
        fun getText(holder: PublicationDelegate.Holder, type: ViewMoreBindHelper.Type): String
        fun setText(holder: PublicationDelegate.Holder, text: String, type: ViewMoreBindHelper.Type)
        fun getId(holder: PublicationDelegate.Holder): Long
        fun setId(holder: PublicationDelegate.Holder, id: Long)
    }

    companion object {
        private const val MAX_LINES = 6
    }
}
