package ru.brivavia.publications.delegates

import ru.kingdom.R

class SendButtonTextChangedListener(
    private val holder: PublicationDelegate.Holder
) : Function4<CharSequence?, Int, Int, Int, Unit> {
    override fun invoke(text: CharSequence?, start: Int, before: Int, count: Int) {
        text?.let {
            // The send button is active and clickable only while the input field is not empty
            val length = holder.etLogin.text.toString().length
            val enabled = length > 0
            holder.ivSend.setImageResource(
                if (enabled) R.drawable.ic_poll_send_button_active
                else R.drawable.ic_poll_send_button_inactive
            )
            holder.ivSend.setClickable(enabled)
        }
    }

}
