package ru.brivavia.about.licenses

/**
 * One library the app uses: its name, its licence and the project page the row opens.
 */
class License(val title: String, val text: String, val url: String)
