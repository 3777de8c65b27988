/*
 * Use case that accepts the updated agreement; its parameter type is Void?, so callers pass null.
 */
package ru.brivavia.auth

import ru.brivavia.base.CompletableUseCase

class AcceptUpdatedAgreement constructor(
    private val networkGateway: AuthNetworkGateway
) : CompletableUseCase<Void?>() {

    override fun execute(params: Void?) = networkGateway.acceptUpdatedAgreement()

}
