/*
 * Pairs an optional code with a required URL, as read from JSON.
 */
package ru.brivavia.network.response.app

class App(val code: String?, val url: String)
