/*
 * Anko text-watcher setup that registers SendButtonTextChangedListener, so every text change
 * re-evaluates the holder's send button.
 */
package ru.brivavia.publications.delegates

import org.jetbrains.anko.__TextWatcher

class SendButtonTextWatcher(
    private val holder: PublicationDelegate.Holder
) : Function1<__TextWatcher, Unit> {

    override fun invoke(textWatcher: __TextWatcher) {
        textWatcher.onTextChanged(SendButtonTextChangedListener(holder))
    }
}
