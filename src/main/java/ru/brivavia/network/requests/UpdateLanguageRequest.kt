package ru.brivavia.network.requests

/**
 * The profile's languages as the user typed them, one free-text line.
 */
class UpdateLanguageRequest(val languages: String)
