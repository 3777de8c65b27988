/*
 * Request body with one flag, which has no annotation, so its key is visible.
 */
package ru.brivavia.network.requests

class SetPhoneVisibilityRequest(val visible: Boolean)
