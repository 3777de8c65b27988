/*
 * ApplicationException with a message, thrown when the gallery video query hits SecurityException.
 */
package ru.brivavia.data.device.photo.errors

import ru.brivavia.ApplicationException

class NeverAskedAgainPermissionException(message: String) : ApplicationException(message)
