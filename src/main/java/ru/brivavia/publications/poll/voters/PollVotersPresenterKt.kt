@file:JvmName("PollVotersPresenterKt")

package ru.brivavia.publications.poll.voters

import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.network.response.publications.PostResponse

/**
 * No avatar is set. userId becomes id, and urlPhoto becomes photoUrl.
 */
fun PostResponse.ShortUserInfo.toUserViewModel(): UserViewModel {
  return UserViewModel(
      id = this.userId, fullName = this.fullName, photoUrl = this.urlPhoto, avatar = null
  )
}
