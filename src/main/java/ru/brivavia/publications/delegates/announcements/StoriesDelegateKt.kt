/*
 * Builds a text key from a list's announcements, including those nested inside sources, by
 * appending each id and viewed flag.
 */
@file:JvmName("StoriesDelegateKt")

package ru.brivavia.publications.delegates.announcements

import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource

fun List<Any>.readIdentity(): String {
  var result = ""
  forEach {
    // Other item types add nothing.
    if (it is Announcement) {
      result += "_${it.id}:${it.isViewed}"
    }
    if (it is AnnouncementSource) {
      it.announcements.forEach {
        result += "_${it.id}:${it.isViewed}"
      }
    }
  }
  return result
}
