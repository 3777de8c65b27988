package ru.brivavia.network.response.auth

/**
 * One company offered for a phone number: its title and the host to log in at.
 */
class CompanyNetworkResponse(val title: String, val url: String)
