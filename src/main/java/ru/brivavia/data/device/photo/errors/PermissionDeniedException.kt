/*
 * ApplicationException subclass that only hands its message to the parent constructor.
 */
package ru.brivavia.data.device.photo.errors

import ru.brivavia.ApplicationException

class PermissionDeniedException(message: String) : ApplicationException(message)
