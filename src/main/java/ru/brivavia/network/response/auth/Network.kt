/*
 * Mutable holder whose snake_case names match JSON keys directly; every field may be null except
 * home_url, which throws if read before being set.
 */
package ru.brivavia.network.response.auth

class Network {
    var api_url: String? = null
    var base_url: String? = null
    var build: String? = null
    var google_analytics_ids: List<String>? = null
    var home_host_uid: String? = null
    var home_title: String? = null
    lateinit var home_url: String
    var title: String? = null
}
