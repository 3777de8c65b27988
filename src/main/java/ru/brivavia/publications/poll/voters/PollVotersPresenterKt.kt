@file:JvmName("PollVotersPresenterKt")

package ru.brivavia.publications.poll.voters

import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.network.response.publications.PostResponse

/**
 * No photolayer is set. userId becomes id, and urlPhoto becomes avatarUrl.
 */
fun PostResponse.ShortUserInfo.toUserViewModel(): UserViewModel {
  return UserViewModel(
      id = this.userId, name = this.fullName, avatarUrl = this.urlPhoto, photolayerUrl = null
  )
}
