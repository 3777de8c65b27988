/*
 * Completes phone confirmation by sending the confirmation id and code to the gateway; the
 * Completable succeeds or fails with that call.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class CompleteConfirmPhone(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<CompleteConfirmPhone.Params>() {
    override fun execute(params: Params): Completable {
        return networkGateway.completeConfirmPhone(params.confirmationId, params.code)
    }

    class Params(val confirmationId: String, val code: String)
}
