/*
 * Lists the company networks available for a phone number by passing it straight to the gateway,
 * with no filtering here.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetAvailableCompanies (private val networkGateway: AuthNetworkGateway) : SingleUseCase<List<CompanyNetwork>, GetAvailableCompanies.Params> () {

    override fun execute(params: Params): Single<List<CompanyNetwork>> {
        return networkGateway.getCompanies(params.phone)
    }

    class Params(val phone: String)
}
