// Stand-in for the input-mask library, which no registry serves: a TextWatcher that rewrites its
// field by a mask such as "+7 [000] [000] [00] [00]". Outside brackets: fixed text; inside: one
// slot a character, 0 a digit, 9 an optional digit, A a letter, a an optional letter, _ a letter or
// digit, - an optional one.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MaskedTextChangedListener(
    format: String,
    private val autocomplete: Boolean,
    private val field: EditText,
    private val listener: TextWatcher?,
    private val valueListener: ValueListener?
) : TextWatcher {

    interface ValueListener {
        /** complete: every required slot is filled; extractedValue: the characters put in slots. */
        fun onTextChanged(maskFilled: Boolean, extractedValue: String)
    }

    private class Slot(val fixed: Char?, val accepts: (Char) -> Boolean, val optional: Boolean)

    private val slots: List<Slot> = parse(format)
    private var rewriting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (!rewriting) listener?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!rewriting) listener?.onTextChanged(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        if (rewriting || s == null) return
        val result = apply(s.toString())
        if (result.text != s.toString()) {
            rewriting = true
            s.replace(0, s.length, result.text)
            rewriting = false
            field.setSelection(result.text.length.coerceAtMost(field.text.length))
        }
        listener?.afterTextChanged(s)
        valueListener?.onTextChanged(result.complete, result.extracted)
    }

    private class Result(val text: String, val extracted: String, val complete: Boolean)

    /**
     * Lays text over the mask: a fixed character is written (and taken from the text when it is
     * there), a slot takes the next character it accepts and skips the others. Fixed text after
     * the last typed character is written only with autocomplete.
     */
    private fun apply(text: String): Result {
        val out = StringBuilder()
        val extracted = StringBuilder()
        var i = 0
        var filledRequired = 0
        for (slot in slots) {
            if (slot.fixed != null) {
                if (i >= text.length && !autocomplete) break
                out.append(slot.fixed)
                if (i < text.length && text[i] == slot.fixed) i++
                continue
            }
            while (i < text.length && !slot.accepts(text[i])) i++
            if (i >= text.length) break
            out.append(text[i])
            extracted.append(text[i])
            if (!slot.optional) filledRequired++
            i++
        }
        val required = slots.count { it.fixed == null && !it.optional }
        return Result(out.toString(), extracted.toString(), filledRequired == required)
    }

    companion object {
        private fun parse(format: String): List<Slot> {
            val slots = mutableListOf<Slot>()
            var inBrackets = false
            for (c in format) {
                when {
                    c == '[' -> inBrackets = true
                    c == ']' -> inBrackets = false
                    !inBrackets -> slots.add(Slot(c, { it == c }, false))
                    else -> slots.add(
                        when (c) {
                            '0' -> Slot(null, Char::isDigit, false)
                            '9' -> Slot(null, Char::isDigit, true)
                            'A' -> Slot(null, Char::isLetter, false)
                            'a' -> Slot(null, Char::isLetter, true)
                            '_' -> Slot(null, Char::isLetterOrDigit, false)
                            '-' -> Slot(null, Char::isLetterOrDigit, true)
                            else -> throw IllegalArgumentException("Unknown slot '$c' in mask $format")
                        }
                    )
                }
            }
            return slots
        }
    }
}
