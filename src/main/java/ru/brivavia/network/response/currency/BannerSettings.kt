package ru.brivavia.network.response.currency

/**
 * The wallet's banner settings. The app reads none of its fields; it is only carried along with
 * the currency settings.
 */
class BannerSettings
