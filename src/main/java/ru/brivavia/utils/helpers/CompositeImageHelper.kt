package ru.brivavia.utils.helpers

import ru.brivavia.users.User

/**
 * Fills a CompositeImageView for a chat, with the colours of the shared ColorGenerator.
 */
class CompositeImageHelper(private val colorGenerator: ColorGenerator) {

    /**
     * The chat's photo when it has one. Otherwise the initials of up to four participants other
     * than the current user, in list order; a chat with nobody else shows the current user.
     */
    fun showChatImage(view: CompositeImageView, photo: String?, users: List<User>, selfUserId: Long) {
        if (photo != null) {
            view.setImageUrl(photo)
            return
        }
        val others = users.filter { it.id != selfUserId }.ifEmpty { users }
        view.setParts(others.take(4).map {
            CompositeImageView.Part(UserNameHelper.getInitials(it.fullName), colorGenerator.from(it))
        })
    }
}
