// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. This is the stand-in of its sign-in service (SMS codes, e-mail confirmation,
// SNILS, captcha): it issues its own codes, logs each code it "sends", and checks the answers.
// Tests read the codes through BackendStandIn.signIn.
package ru.kingdom.standin

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SignInService(private val store: Store, private val log: (String) -> Unit) {

    /** A code "sent" over [channel] ("sms", "email", ...) to [address], awaiting its answer. */
    class SentCode(val confirmationId: String, val channel: String, val address: String, val code: String)

    private val pending = ConcurrentHashMap<String, SentCode>()
    private val sent = CopyOnWriteArrayList<SentCode>()

    /** Every code sent so far, oldest first. */
    val sentCodes: List<SentCode> get() = sent.toList()

    /** Issues a fresh code for [address], "sends" it (to the log) and returns it. */
    fun send(channel: String, address: String, digits: Int = CODE_DIGITS): SentCode {
        val code = SentCode(store.randomHex(8), channel, address, store.randomDigits(digits))
        pending[code.confirmationId] = code
        sent += code
        log("sign-in: $channel code ${code.code} to $address (confirmation ${code.confirmationId})")
        return code
    }

    /** How many codes sent to [address] still wait for their answer. */
    fun unanswered(address: String): Int = pending.values.count { it.address == address }

    /** The newest code sent to [address] that still waits for its answer. */
    fun open(address: String): SentCode? = sent.lastOrNull { it.address == address && pending.containsKey(it.confirmationId) }

    /** Drops every open code sent to [address]. */
    fun forget(address: String) {
        pending.values.removeIf { it.address == address }
    }

    /** The last code sent to [address], or null. */
    fun lastCode(address: String): String? = sent.lastOrNull { it.address == address }?.code

    /**
     * Checks an answer. A right one is used up and its sent code returned; a wrong one leaves the
     * confirmation open for another try and gives null.
     */
    fun check(confirmationId: String?, code: String?): SentCode? {
        val sentCode = confirmationId?.let { pending[it] } ?: return null
        if (sentCode.code != code?.trim()) return null
        pending.remove(confirmationId)
        return sentCode
    }

    companion object {
        const val CODE_DIGITS = 4
    }
}
