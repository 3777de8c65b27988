/*
 * Auth reply that adds a list of companies to the shared auth fields.
 */
package ru.brivavia.network.response.auth

class CompaniesLoginResponse(val companies: List<CompanyNetworkResponse>) : BaseAuthResponse()
