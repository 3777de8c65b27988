@file:JvmName("EditViewUtils")

package ru.brivavia.base.extensions

import android.widget.EditText

/**
 * Setting the text moves the cursor to its end.
 */
var EditText.textWithSelection: CharSequence?
    get() = text
    set(value) {
        setText(value)
        // A null value sets empty text and skips setting the selection.
        value?.let { setSelection(it.length) }
    }
