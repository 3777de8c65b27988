/*
 * Value type for one notification. As a data class, its equality, hashing and copy use all eight
 * properties.
 */
package ru.brivavia.notifications

import org.threeten.bp.LocalDateTime
import ru.brivavia.Image

data class Notification(
  val id: Long,
  val modificationDate: LocalDateTime,
  val isRead: Boolean,
  val messageHtml: String,
  val url: String?,
  val photo: Image?,
  val type: String,
  val gotoId: Long?
)
